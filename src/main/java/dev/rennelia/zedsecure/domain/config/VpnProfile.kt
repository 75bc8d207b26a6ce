/*
 * One saved server. The server itself is kept as its share link (link), which ConfigParser turns
 * into a ServerConfig on demand; OpenVPN and IKEv2 servers keep their own form instead (ovpn,
 * ikev2). name, address and port are copied out for lists; the ping fields hold the last TCP and
 * URL test results (-1 = failed, null = not tested).
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A saved server. */
@Serializable
data class VpnProfile(
    val id: String,
    val name: String,
    /** The share link; empty for OpenVPN and IKEv2 profiles. */
    val link: String = "",
    val address: String = "",
    val port: Int = 0,
    val countryCode: String? = null,
    /** Last test result in ms; -1 failed, null untested. */
    val lastPingMs: Int? = null,
    /** Last URL (real delay) test result kept apart from TCP pings. */
    val urlPingMs: Int? = null,
    /** The subscription that brought this server, or null when added by hand. */
    val subscriptionId: String? = null,
    /** OpenVPN profile text, with its sealed credentials. */
    val ovpn: String? = null,
    val ovpnUser: String? = null,
    val ovpnPass: String? = null,
    val ikev2: Ikev2Profile? = null,
    /** DNS resolvers picked for this server by the scanner ("ip" or "ip:port"); empty uses the settings' DNS. */
    val resolvers: List<String> = emptyList(),
) {
    /** The server parsed from [link]; null for OpenVPN, IKEv2 and sing-box-only kinds. */
    @Transient
    val config: ServerConfig? = if (link.isEmpty()) null else ConfigParser.parse(link)

    /** A short protocol and transport label, e.g. "VLESS · WS · TLS". */
    val transportLabel: String
        get() {
            if (ovpn != null) return "OpenVPN"
            if (ikev2 != null) return "IKEv2"
            val c = config ?: return SingBoxLinks.labelOf(link) ?: "—"
            val parts = mutableListOf(c.protocol.label)
            val net = c.transport.network.lowercase()
            if (c.protocol in STREAM && net !in setOf("", "tcp", "raw")) parts += net.uppercase()
            when (c.tls.security.lowercase()) {
                "tls" -> parts += "TLS"
                "reality" -> parts += "REALITY"
            }
            return parts.joinToString(" · ")
        }
}

/** Protocols whose transport the label names. */
private val STREAM = setOf(Protocol.VLESS, Protocol.VMESS, Protocol.TROJAN, Protocol.SHADOWSOCKS)
