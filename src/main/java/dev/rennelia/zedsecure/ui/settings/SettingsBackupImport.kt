/*
 * Imports a user-picked file by trying the full-bundle parser first and falling back to the
 * settings-only parser, then reports the result with a toast. Parsing the bundle and restoring it
 * run inside withContext, and the settings update and toasts run back on the caller's context once
 * it returns.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.SettingsBackup
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.backup_restored
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

/**
 * Reads a picked "import all" file and distinguishes a full bundle from a
 * settings-only export.
 * A full bundle restores servers/subscriptions AND applies its settings;
 * a settings-only file applies just the settings.
 */
internal suspend fun importSettingsBackup(
    platform: Platform,
    invalid: String,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    imported: String,
    repository: ConfigRepository,
) {
    val picked = platform.pickFileBytes() ?: return
    // Kotlin's decodeToString reads the bytes as UTF-8 and replaces malformed sequences instead of
    // throwing, so a binary file still reaches the parsers as text.
    val text = picked.bytes.decodeToString()
    // Parsing the bundle and restoring it run on the default dispatcher.
    val backup = withContext(Dispatchers.Default) { SettingsBackup.readBackup(text) }
    if (backup == null) {
        // Settings-only export (or an unknown file) — not a full bundle.
        val settingsOnly = SettingsBackup.read(text)
        if (settingsOnly == null) {
            // Unreadable or unsupported file.
            platform.toast(invalid)
        } else {
            // The lambda ignores the current settings and returns the parsed ones, so every field
            // is replaced rather than merged.
            onUpdate { settingsOnly }
            platform.toast(imported)
        }
        return
    }
    val counts = withContext(Dispatchers.Default) { repository.restoreBackup(backup) }
    // A bundle without settings leaves the current settings untouched, while its servers and
    // subscriptions are still restored and counted.
    backup.settings?.let { restored -> onUpdate { restored } }
    // The message's two placeholders are filled from restoreBackup's counts, servers first, then
    // subscriptions.
    platform.toast(getString(Res.string.backup_restored, counts.servers, counts.subscriptions))
}
