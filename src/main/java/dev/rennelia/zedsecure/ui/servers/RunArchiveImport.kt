/*
 * Runs the repository's archive import over the given entries and returns the outcome.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigArchive
import dev.rennelia.zedsecure.data.config.ConfigRepository

internal fun runArchiveImport(
    repository: ConfigRepository,
    entries: List<ConfigArchive.Entry>,
): ConfigRepository.ArchiveImport = repository.importArchive(entries)
