/*
 * The share links of the server kinds only sing-box runs (SingBoxKind in the servers UI): tuic,
 * anytls, hysteria (v1), naive+https / naive+quic, socks4 / socks4a and snell. They have no
 * ServerConfig protocol, so they are kept as links and rendered straight into a sing-box outbound
 * here, reading the query keys SingBoxDraft.toLink writes.
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** sing-box-only share links. */
object SingBoxLinks {

    /** Snell obfuscation modes. */
    val SNELL_OBFS = listOf("http", "tls")

    /** Snell proxy modes. */
    val SNELL_MODES = listOf("default", "quic")

    /**
     * The keys are exactly the schemes handled here; both naive schemes share one label.
     */
    private val LABELS = mapOf(
        "tuic" to "TUIC", "anytls" to "AnyTLS", "hysteria" to "Hysteria v1", "naive+https" to "NaïveProxy",
        "naive+quic" to "NaïveProxy", "socks4" to "SOCKS4", "socks4a" to "SOCKS4a", "snell" to "Snell",
    )

    /** True for a link of one of these kinds. */
    fun isSingBoxLink(link: String): Boolean = ConfigParser.schemeOf(link) in LABELS && endpointOf(link) != null

    /** The kind's label, or null for other links. */
    fun labelOf(link: String): String? = LABELS[ConfigParser.schemeOf(link)]

    /** Host and port of the link, or null when it has none. */
    fun endpointOf(link: String): Pair<String, Int>? = runCatching {
        // splitUrl errors are caught by runCatching and give null, as does a blank host or a port
        // outside 1..65535.
        val u = ConfigParser.splitUrl(link.trim())
        (u.host to u.port).takeIf { u.host.isNotBlank() && u.port in 1..65535 }
    }.getOrNull()

    /** The link's remark. */
    fun nameOf(link: String): String = runCatching { ConfigParser.splitUrl(link.trim()).fragment }.getOrDefault("")

    /** The sing-box outbound for [link] under [tag], or null when it is not one of these kinds. */
    fun outbound(link: String, tag: String): JsonObject? {
        // This guard makes sure the splitUrl below only sees a supported scheme with a valid
        // endpoint.
        if (!isSingBoxLink(link)) return null
        val u = ConfigParser.splitUrl(link.trim())
        val q = u.query
        // Values are trimmed and a blank one counts as absent, so "sni=" writes no server_name.
        fun s(k: String) = q[k]?.trim()?.takeIf { it.isNotEmpty() }
        // Only "1" or "true" (any case) is on; any other value or a missing key is off.
        fun b(k: String) = s(k)?.let { it == "1" || it.equals("true", true) } == true
        // The user part is percent-decoded; no user part gives "".
        val user = u.user?.let { ConfigParser.percentDecode(it) }.orEmpty()
        return buildJsonObject {
            // This local builder reads the query through s and b; only anytls asks for the uTLS
            // fingerprint block.
            fun JsonObjectBuilder.tls(serverName: String?, fingerprint: Boolean) = putJsonObject("tls") {
                put("enabled", true)
                serverName?.let { put("server_name", it) }
                if (b("insecure")) put("insecure", true)
                if (b("disable_sni")) put("disable_sni", true)
                // "h3, h2" becomes ["h3","h2"], with empty items skipped.
                s("alpn")?.let { a -> putJsonArray("alpn") { a.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { add(it) } } }
                // The ECH value is wrapped in PEM begin/end lines as a three-item config array.
                s("ech")?.let { putJsonObject("ech") { put("enabled", true); putJsonArray("config") { add("-----BEGIN ECH CONFIGS-----"); add(it); add("-----END ECH CONFIGS-----") } } }
                if (fingerprint) s("fp")?.let { putJsonObject("utls") { put("enabled", true); put("fingerprint", it) } }
            }
            when (u.scheme) {
                "tuic" -> {
                    head("tuic", tag, u)
                    // The TUIC user part is "uuid:password"; without a colon the password is "".
                    put("uuid", user.substringBefore(':'))
                    put("password", user.substringAfter(':', ""))
                    s("congestion_control")?.let { put("congestion_control", it) }
                    s("udp_relay_mode")?.let { put("udp_relay_mode", it) }
                    if (b("udp_over_stream")) put("udp_over_stream", true)
                    if (b("zero_rtt_handshake")) put("zero_rtt_handshake", true)
                    // heartbeat "10" is written as "10s" by seconds.
                    s("heartbeat")?.let { put("heartbeat", seconds(it)) }
                    tls(s("sni"), fingerprint = false)
                }
                "anytls" -> {
                    head("anytls", tag, u)
                    put("password", user)
                    s("idle_session_check_interval")?.let { put("idle_session_check_interval", seconds(it)) }
                    s("idle_session_timeout")?.let { put("idle_session_timeout", seconds(it)) }
                    // A non-numeric value is left out.
                    s("min_idle_session")?.toIntOrNull()?.let { put("min_idle_session", it) }
                    tls(s("sni"), fingerprint = true)
                }
                "hysteria" -> {
                    head("hysteria", tag, u)
                    s("auth")?.let { put("auth_str", it) }
                    s("upmbps")?.toIntOrNull()?.let { put("up_mbps", it) }
                    s("downmbps")?.toIntOrNull()?.let { put("down_mbps", it) }
                    s("obfsParam")?.let { put("obfs", it) }
                    // A spec that portRangesOf returns null for writes no server_ports.
                    s("mport")?.let { spec -> SingBoxConvert.portRangesOf(spec)?.let { r -> putJsonArray("server_ports") { r.forEach { add(it) } } } }
                    s("hop_interval")?.let { put("hop_interval", seconds(it)) }
                    s("recv_window_conn")?.toLongOrNull()?.let { put("recv_window_conn", it) }
                    s("recv_window")?.toLongOrNull()?.let { put("recv_window", it) }
                    if (b("disable_mtu_discovery")) put("disable_mtu_discovery", true)
                    // Hysteria v1 takes its server name from the peer key, not sni.
                    tls(s("peer"), fingerprint = false)
                }
                "naive+https", "naive+quic" -> {
                    // Both naive schemes give type naive; only naive+quic adds the quic flag.
                    head("naive", tag, u)
                    if (user.isNotEmpty()) {
                        // "user:pass" splits at the first colon; a user part without a colon gets
                        // an empty password.
                        put("username", user.substringBefore(':'))
                        put("password", user.substringAfter(':', ""))
                    }
                    if (u.scheme == "naive+quic") put("quic", true)
                    s("quic_congestion_control")?.let { put("quic_congestion_control", it) }
                    s("insecure-concurrency")?.toIntOrNull()?.let { put("insecure_concurrency", it) }
                    s("extra-headers")?.let { h ->
                        XrayJsonBuilder.masqueHeaders(h)?.let { m -> putJsonObject("extra_headers") { m.forEach { (k, v) -> put(k, v) } } }
                    }
                    tls(s("sni"), fingerprint = false)
                }
                "socks4", "socks4a" -> {
                    head("socks", tag, u)
                    // socks4 and socks4a share the socks type and differ only in version; neither
                    // gets a tls block.
                    put("version", if (u.scheme == "socks4a") "4a" else "4")
                    // The whole user part is the username; SOCKS4 has no password.
                    if (user.isNotEmpty()) put("username", user)
                }
                "snell" -> {
                    head("snell", tag, u)
                    // The whole user part is the PSK; Snell gets no tls block.
                    put("psk", user)
                    s("version")?.toIntOrNull()?.let { put("version", it) }
                    s("obfs")?.let { put("obfs_mode", it) }
                    s("obfs-host")?.let { put("obfs_host", it) }
                    s("mode")?.let { put("mode", it) }
                    s("userkey")?.let { put("user_key", it) }
                    s("network")?.let { put("network", it) }
                    if (b("reuse")) put("reuse", true)
                }
            }
        }
    }

    /**
     * The shared leading fields of every outbound here; each branch calls it before its own keys.
     */
    private fun JsonObjectBuilder.head(type: String, tag: String, u: ConfigParser.UrlParts) {
        put("type", type)
        put("tag", tag)
        put("server", u.host)
        put("server_port", u.port)
    }

    /** A bare number of seconds gets its unit ("10" -> "10s"); values with a unit stay. */
    private fun seconds(v: String): String = if (v.all { it.isDigit() }) "${v}s" else v
}
