/*
 * Builds the backup bytes on the Default dispatcher, then passes them to the platform's file-save
 * call.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.AppBackup
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Assemble the backup off the main thread, then hand it to the platform to save. */
internal suspend fun saveBackup(platform: Platform, s: AppSettings, repository: ConfigRepository) {
    // The repository values are read when this block runs.
    val bytes = withContext(Dispatchers.Default) { backupBytes(s, repository) }
    // Uses a fixed file name and the JSON MIME type.
    platform.saveFile(AppBackup.FILE_NAME, "application/json", bytes)
}
