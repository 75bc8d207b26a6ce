/*
 * Runs the repository's archive import over the given entries and leaves the outcome in a holder
 * the caller owns.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigArchive
import dev.rennelia.zedsecure.data.config.ConfigRepository
import kotlin.jvm.internal.Ref

private fun runArchiveImport(
    outcome: Ref.ObjectRef<ConfigRepository.ArchiveImport?>,
    repository: ConfigRepository,
    entries: List<ConfigArchive.Entry>,
) {
    // If importArchive throws, the holder keeps its previous value.
    outcome.element = repository.importArchive(entries)
}
