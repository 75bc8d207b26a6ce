/*
 * Holds one DNS resolver's scan measurements as a kotlinx serializable data class whose defaults
 * let a record be built or decoded with only the address given. Nullable fields default to null
 * rather than false or zero, and the endpoint property derives a display label from ip and port.
 */
package dev.rennelia.zedsecure.scan

import kotlinx.serialization.Serializable

/** Per-resolver scan result. */
@Serializable
data class ResolverResult(
    val ip: String,
    val port: Int = 53,
    val score: Int = 0,
    val alive: Boolean = false,
    val rtt: Int = 0,
    val rttMin: Int = 0,
    val rttP90: Int = 0,
    val jitter: Int = 0,
    val loss: Float = 0f,
    val hijacked: Boolean = false,
    val via: String = "udp",
    val answeredBy: String? = null,
    val injected: Boolean? = null,
    val ttlUdp: Int? = null,
    val ttlTcp: Int? = null,
    val hops: Int? = null,
    val proxySuspect: Boolean? = null,
    val dupAnswers: Int = 0,
    val tunnel: Boolean? = null,
    val tunnelRcode: Int? = null,
    val maxQname: Int = 0,
    val typesOk: List<String> = emptyList(),
    val typesBad: List<String> = emptyList(),
    val edns: Boolean? = null,
    val maxReply: Int = 0,
    val truncates: Boolean = false,
    val nxOk: Boolean? = null,
    val censored: Boolean? = null,
    val burst: Float? = null,
    val tcp: Boolean? = null,
    val tcpRtt: Int? = null,
    val dot: Boolean? = null,
    val dotRtt: Int? = null,
    val e2e: TunnelProbe? = null,
) {
    /** Endpoint label, with port appended for non-standard ports (IPv6 bracketed). */
    val endpoint: String
        get() {
            // A colon marks an IPv6 literal, so it is bracketed to keep the port separator
            // unambiguous, e.g. "::1" with port 5353 becomes "[::1]:5353".
            val host = if (ip.contains(':')) "[$ip]" else ip
            return if (port == 53) ip else "$host:$port"
        }
}
