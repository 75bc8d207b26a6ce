/*
 * Applies only the settings-only format and never tries a full bundle first. Unlike
 * importSettingsBackup, the parse runs on the caller's dispatcher with no withContext switch.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.SettingsBackup
import dev.rennelia.zedsecure.ui.platform.Platform

/**
 * Reads a picked settings-only export, applies it via [onUpdate], and toasts
 * the result. No-op if the user cancels the picker.
 */
internal suspend fun importSettingsOnly(
    platform: Platform,
    invalid: String,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    imported: String,
) {
    val picked = platform.pickFileBytes() ?: return
    val settings = SettingsBackup.read(picked.bytes.decodeToString())
    if (settings == null) {
        platform.toast(invalid)
    } else {
        // The previous settings are discarded, so the imported object replaces them entirely.
        onUpdate { settings }
        platform.toast(imported)
    }
}
