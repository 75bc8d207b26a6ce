/*
 * The stream transport of a server: raw TCP (optionally with an HTTP header), websocket,
 * HTTP upgrade, gRPC, xhttp, or MASQUE's HTTP/3. Host is a comma list like in the share links.
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.Serializable

/** Transport settings of a server. */
@Serializable
data class TransportConfig(
    val network: String = "tcp",
    /** "none" or "http" for TCP. */
    val headerType: String? = null,
    /** Comma-separated Host values. */
    val host: String? = null,
    val path: String? = null,
    val serviceName: String? = null,
    val authority: String? = null,
    /** gRPC "gun"/"multi", or the xhttp mode. */
    val mode: String? = null,
    /** A finalmask profile (Xray only). */
    val finalMask: String? = null,
    /** Extra request headers as `Name: value` lines (or `;`-separated), see XrayJsonBuilder.masqueHeaders. */
    val headers: String? = null,
)
