/*
 * One proxy server as the app understands it, whatever share link it came from. ConfigParser
 * fills it from a link, ShareLink.build writes it back, and the core builders (XrayJsonBuilder,
 * SingBoxConvert) render it. userId holds the UUID or password, secretKey the WireGuard / MASQUE
 * private key; fields a protocol does not use stay at their defaults.
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.Serializable

/** A server: protocol, endpoint, credentials, TLS and transport. */
@Serializable
data class ServerConfig(
    val protocol: Protocol,
    val remark: String = "",
    val address: String = "",
    val port: Int = 0,
    /** UUID (VLESS/VMess) or password (Trojan, Shadowsocks, SOCKS, HTTP, Hysteria2). */
    val userId: String = "",
    /** WireGuard / MASQUE private key. */
    val secretKey: String = "",
    /** VLESS encryption ("none"). */
    val encryption: String = "none",
    val peerPublicKey: String = "",
    /** VMess cipher ("auto", "aes-128-gcm", ...). */
    val vmessSecurity: String = "auto",
    val tls: SecurityConfig = SecurityConfig(),
    val transport: TransportConfig = TransportConfig(),
    val localAddresses: List<String> = emptyList(),
    val allowedIps: List<String> = emptyList(),
    /** A WARP account server, which only the Xray side runs. */
    val isWarp: Boolean = false,
    val username: String? = null,
    val flow: String? = null,
    val shadowsocksMethod: String? = null,
    val bandwidthUp: String? = null,
    val bandwidthDown: String? = null,
    /** Hysteria2 port hopping, e.g. "20000-30000". */
    val portHopping: String? = null,
    /** Hop interval in seconds, "30" or "10-30". */
    val hopInterval: String? = null,
    val obfsPassword: String? = null,
    val reserved: String? = null,
    val pinnedCertSha256: String? = null,
    val preSharedKey: String? = null,
    val wireguardMtu: Int? = null,
    val wireguardKeepalive: Int? = null,
    /** The core the link is pinned to: "" (any), "xray" or "singbox". */
    val core: String = "",
)
