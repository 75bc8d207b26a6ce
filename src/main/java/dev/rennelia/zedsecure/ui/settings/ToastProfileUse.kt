/*
 * Toasts whether a profile was put to use: dnsscan_used with the profile's name, or
 * dnsscan_use_none.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.dnsscan_use_none
import dev.rennelia.zedsecure.shared.resources.dnsscan_used
import dev.rennelia.zedsecure.ui.platform.Platform
import org.jetbrains.compose.resources.getString

internal suspend fun toastProfileUse(platform: Platform, saved: VpnProfile?, profile: VpnProfile) {
    // Only whether saved is null picks the message; the name comes from profile, not saved.
    val message = if (saved != null) getString(Res.string.dnsscan_used, profile.name) else getString(Res.string.dnsscan_use_none)
    platform.toast(message)
}
