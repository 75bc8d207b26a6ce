/*
 * Carries a scan's domain, record type and optional VPN profile, plus a callback taking a string
 * list.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.config.VpnProfile

class ScanPick internal constructor(
    val domain: String,
    val recordType: String,
    val profile: VpnProfile?,
    val onApply: (List<String>) -> Unit,
)
