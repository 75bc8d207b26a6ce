/*
 * Serializes the settings plus the repository's current subscriptions, profiles and active id into
 * an AppBackup export, returned as UTF-8 bytes.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.AppBackup
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.model.AppSettings

internal fun backupBytes(
    s: AppSettings,
    repository: ConfigRepository,
): ByteArray =
    AppBackup.export(
        s,
        repository.subscriptions.value,
        repository.profiles.value,
        repository.activeId.value,
    ).encodeToByteArray()
