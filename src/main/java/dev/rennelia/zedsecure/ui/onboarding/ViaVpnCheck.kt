package dev.rennelia.zedsecure.ui.onboarding

import dev.rennelia.zedsecure.core.VpnManager

/** Whether a VPN is currently active on the device. */
internal suspend fun isViaVpn(): Boolean = VpnManager.deviceVpnActive()
