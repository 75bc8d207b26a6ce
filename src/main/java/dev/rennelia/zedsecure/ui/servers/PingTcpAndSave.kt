/*
 * Measures a plain TCP connect time to the profile's address and port and saves it, without any
 * test URL.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.net.GeoLookup
import dev.rennelia.zedsecure.data.net.PingService
import dev.rennelia.zedsecure.domain.config.VpnProfile

internal suspend fun pingTcpAndSave(
    repository: ConfigRepository, p: VpnProfile, detectServerLocation: Boolean,
) {
    repository.clearPings(listOf(p.id), false)
    val ms = PingService.tcpPing(p.address, p.port)
    // Geo ONLY on success — and only when "Detect server location" is on.
    val country = if (ms > 0 && detectServerLocation) GeoLookup.countryOf(p.address) else null
    // Same mapping as the real-delay path: 120 is saved as 120, while 0 or below becomes -1 with
    // no country.
    repository.setPing(p.id, if (ms > 0) ms.toInt() else -1, country)
}
