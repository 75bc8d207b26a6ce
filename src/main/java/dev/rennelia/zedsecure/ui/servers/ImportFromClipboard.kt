/*
 * Passes clipboard text to the repository's paste importer and hands the result back through a
 * mutable holder.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import kotlin.jvm.internal.Ref

/**
 * Imports pasted clipboard text and stores the result in [outcome].
 */
private suspend fun importFromClipboard(
    outcome: Ref.ObjectRef<Result<ConfigRepository.PastedImport>?>,
    repository: ConfigRepository,
    text: String,
) {
    // Both success and failure land here as a Result, and the holder stays unchanged only if
    // importPasted throws.
    outcome.element = repository.importPasted(text)
}
