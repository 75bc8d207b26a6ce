/*
 * Hands parsed backup contents to the repository's restore on the Default dispatcher and returns
 * its RestoreResult.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.AppBackup
import dev.rennelia.zedsecure.data.config.ConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Apply a parsed backup off the main thread. */
internal suspend fun restoreFromBackup(
    repository: ConfigRepository,
    backup: AppBackup.Contents,
): ConfigRepository.RestoreResult =
    withContext(Dispatchers.Default) {
        // Passes only subscriptions, profiles and active id to the repository.
        repository.restoreBackup(backup.subscriptions, backup.profiles, backup.activeId)
    }
