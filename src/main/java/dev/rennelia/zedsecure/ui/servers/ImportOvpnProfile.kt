/*
 * Sends one OpenVPN profile text with its display name and login to the repository, then reports
 * through the platform toast. Success shows the imported count, and failure goes to the shared
 * failure handler, which also receives the coroutine scope.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.servers_imported
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.getString

/**
 * Imports a pasted/read .ovpn with the given name and credentials, then toasts
 * either the imported count or the failure.
 */
internal suspend fun importOvpnProfile(
    repository: ConfigRepository,
    text: String,
    name: String,
    user: String,
    pass: String,
    platform: Platform,
    scope: CoroutineScope,
) {
    repository.addOvpn(text, name, user, pass)
        .onSuccess {
            // The count argument is fixed at 1 because each call submits a single profile text.
            platform.toast(getString(Res.string.servers_imported, 1))
        }
        .onFailure { toastImportFailure(scope, platform, it) }
}
