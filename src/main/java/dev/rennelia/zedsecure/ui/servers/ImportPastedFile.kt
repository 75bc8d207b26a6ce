package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository

/**
 * Imports config file text read from a file and returns the result.
 */
internal suspend fun importPastedFile(
    repository: ConfigRepository,
    text: String,
): Result<ConfigRepository.PastedImport> = repository.importPasted(text)
