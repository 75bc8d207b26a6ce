/*
 * Defines a pluggable tunnel check: supports filters profiles by protocol, and test runs the fetch
 * and reports a TunnelProbe.
 */
package dev.rennelia.zedsecure.scan

import dev.rennelia.zedsecure.domain.config.VpnProfile

/**
 * Verifies that a profile's tunnel actually carries traffic by fetching [url]
 * through it.
 */
interface TunnelTester {
    /** True when this tester can handle [profile]'s protocol. */
    fun supports(profile: VpnProfile): Boolean

    /**
     * Call only for profiles that supports accepts; outcome comes back as a TunnelProbe.
     */
    suspend fun test(
        profile: VpnProfile,
        resolver: String,
        full: Boolean,
        url: String,
        timeoutMs: Int,
    ): TunnelProbe
}
