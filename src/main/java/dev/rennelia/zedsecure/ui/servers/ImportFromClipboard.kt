/*
 * Passes clipboard text to the repository's paste importer and hands the result back.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository

/**
 * Imports pasted clipboard text and returns the result.
 */
internal suspend fun importFromClipboard(
    repository: ConfigRepository,
    text: String,
): Result<ConfigRepository.PastedImport> {
    // Both success and failure land here as a Result; only a throw from importPasted escapes.
    return repository.importPasted(text)
}
