/*
 * Runs a real-delay test for one profile through its proxy and stores the result: milliseconds on
 * success, -1 on failure.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.net.GeoLookup
import dev.rennelia.zedsecure.data.net.PingService
import dev.rennelia.zedsecure.domain.config.VpnProfile

internal suspend fun pingRealAndSave(
    repository: ConfigRepository, p: VpnProfile, delayTestUrl: String,
    detectServerLocation: Boolean,
) {
    // Clears the stored ping before measuring, so the earlier value doesn't outlive the new test.
    repository.clearPings(listOf(p.id), false)
    // A blank or whitespace-only setting falls back to the built-in probe URL.
    val url = delayTestUrl.ifBlank { PingService.DEFAULT_URL }
    val ms = PingService.realDelay(p, url)
    // Geo is looked up ONLY on a successful delay test and only when
    // "Detect server location" is on. Dead profiles are never geo-resolved.
    val country = if (ms > 0 && detectServerLocation) GeoLookup.countryOf(p.address) else null
    // Any non-positive result, such as 0, is saved as -1.
    repository.setPing(p.id, if (ms > 0) ms.toInt() else -1, country)
}
