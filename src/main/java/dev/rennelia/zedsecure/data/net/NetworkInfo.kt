/*
 * The connection facts the home screens and the map show: the exit address and its place and
 * network, the ping through the tunnel, whether the tunnel is up, and a fault to show. Every field
 * defaults, so NetworkInfo() is "nothing known yet".
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.core.ConnectionFault

/** A snapshot of the current connection's facts. */
data class NetworkInfo(
    val ip: String? = null,
    val ipv4: String? = null,
    val ipv6: String? = null,
    val countryCode: String? = null,
    val country: String? = null,
    val city: String? = null,
    val isp: String? = null,
    /** "AS<number> <org>". */
    val asn: String? = null,
    val pingMs: Int? = null,
    val loading: Boolean = false,
    val placeLoading: Boolean = false,
    val pingLoading: Boolean = false,
    val underVpn: Boolean = false,
    val fault: ConnectionFault? = null,
    val simUpSpeedMbps: Double? = null,
    val simDownSpeedMbps: Double? = null,
    val rememberConfigSelection: Boolean = false,
)
