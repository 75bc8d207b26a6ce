/*
 * Feeds scanned text through the same paste import used for clipboard text and returns the Result.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository

/**
 * Imports scanned config text and returns the result.
 */
internal suspend fun importScanned(
    repository: ConfigRepository,
    text: String,
): Result<ConfigRepository.PastedImport> {
    return repository.importPasted(text)
}
