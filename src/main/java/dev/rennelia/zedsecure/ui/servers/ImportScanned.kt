/*
 * Feeds scanned text through the same paste import used for clipboard text and returns the Result
 * through a holder.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import kotlin.jvm.internal.Ref

/**
 * Imports scanned config text and stores the result in [outcome].
 */
private suspend fun importScanned(
    outcome: Ref.ObjectRef<Result<ConfigRepository.PastedImport>?>,
    repository: ConfigRepository,
    text: String,
) {
    // The caller reads the element after this returns, and it stays unchanged if importPasted
    // throws.
    outcome.element = repository.importPasted(text)
}
