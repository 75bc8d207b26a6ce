/*
 * The server protocols a ServerConfig can hold. SingBoxConvert switches on every constant without
 * an else branch, so a constant added here must be handled there too.
 */
package dev.rennelia.zedsecure.domain.config

/** A proxy protocol, with its display label and whether sing-box can run it. */
enum class Protocol(val label: String, val sharedWithSingBox: Boolean = true) {
    VLESS("VLESS"),
    VMESS("VMess"),
    TROJAN("Trojan"),
    SHADOWSOCKS("Shadowsocks"),
    SOCKS("SOCKS"),
    HTTP("HTTP"),
    HYSTERIA("Hysteria2"),
    WIREGUARD("WireGuard"),
    AMNEZIAWG("AmneziaWG", sharedWithSingBox = false),
    MASQUE("MASQUE"),
}
