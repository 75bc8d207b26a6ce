/*
 * Reads share links into ServerConfig values, and subscription bodies into links. URL-style
 * links (vless, trojan, ss, hysteria2/hy2, wireguard/wg, socks, http(s), masque) are split into
 * user info, host, port, query and fragment; vmess links carry base64 JSON. The query keys are the
 * ones ShareLink.build writes, so a parsed link builds back to a link that parses to the same
 * config. The sing-box-only kinds (tuic, anytls, hysteria v1, naive, socks4, snell) have no
 * ServerConfig protocol: parse returns null for them and SingBoxLinks reads them instead.
 */
package dev.rennelia.zedsecure.domain.config

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Share-link and subscription parsing. */
object ConfigParser {

    /**
     * Used only by parseVmess: loose syntax and unread keys in a vmess payload do not stop the
     * parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Schemes [parse] reads into a ServerConfig. */
    val SCHEMES = setOf("vless", "vmess", "trojan", "ss", "hysteria2", "hy2", "wireguard", "wg", "socks", "socks5", "http", "https", "masque")

    /** The scheme of [link], lowercased, or "" when it has none. */
    fun schemeOf(link: String): String = link.trim().substringBefore("://", "").lowercase()

    /** True when [line] is a server link this app can keep ([parse] or a sing-box-only kind). */
    fun isServerLink(line: String): Boolean = parse(line) != null || SingBoxLinks.isSingBoxLink(line)

    /** The server in [link], or null when it is not a link of a [SCHEMES] scheme or is malformed. */
    fun parse(link: String): ServerConfig? = runCatching {
        // Any exception below (undecodable payload, a vmess payload that is not a JSON object, the
        // "unsupported" error) becomes null through runCatching. A config that does parse is still
        // dropped when its host is blank or its port is outside 1..65535, as with a link whose
        // port splitUrl turns into 0.
        val l = link.trim()
        when (schemeOf(l)) {
            "vmess" -> parseVmess(l)
            "vless" -> parseUrl(l, Protocol.VLESS)
            "trojan" -> parseUrl(l, Protocol.TROJAN)
            "ss" -> parseShadowsocks(l)
            "hysteria2", "hy2" -> parseUrl(l, Protocol.HYSTERIA)
            "wireguard", "wg" -> parseUrl(l, Protocol.WIREGUARD)
            "socks", "socks5" -> parseUrl(l, Protocol.SOCKS)
            "http", "https" -> parseUrl(l, Protocol.HTTP)
            "masque" -> parseUrl(l, Protocol.MASQUE)
            else -> null
        }
    }.getOrNull()?.takeIf { it.address.isNotBlank() && it.port in 1..65535 }

    /**
     * The server links in a subscription body or pasted text: base64 of the lines, or the lines
     * themselves. Lines that are not links are dropped.
     */
    fun links(body: String): List<String> {
        // The BOM is removed after trimming, so a body that starts with it still reaches the "://"
        // check below.
        val text = body.trim().removePrefix("\uFEFF")
        // Text with no "://" anywhere is read as one base64 block, and whitespace is dropped first
        // so wrapped lines rejoin. Text that does not decode gives "", so the result is an empty
        // list.
        val lines = if (!text.contains("://")) decodeBase64Utf8(text.filterNot { it.isWhitespace() }) else text
        // Only the scheme is checked here, not whether parse accepts the line.
        return lines.lines().map { it.trim() }.filter { schemeOf(it).isNotEmpty() }
    }

    /** Decodes standard or URL-safe base64, with or without padding, as UTF-8; "" when it is not base64. */
    fun decodeBase64Utf8(text: String): String {
        // Whitespace inside the text is removed too, not just at the ends, so wrapped base64
        // decodes as one block.
        val t = text.trim().filterNot { it.isWhitespace() }
        // Existing '=' is stripped and padding rebuilt to a multiple of 4: length 7 gets one '=',
        // length 6 two, length 8 none. Length 4n+1 gets three, which neither decoder accepts, so
        // it returns "".
        val padded = t.trimEnd('=').let { it + "=".repeat((4 - it.length % 4) % 4) }
        // The standard alphabet is tried first; text with '-' or '_' fails there and is retried
        // with the URL-safe decoder.
        val bytes = runCatching { Base64.getDecoder().decode(padded) }.getOrNull()
            ?: runCatching { Base64.getUrlDecoder().decode(padded) }.getOrNull()
            ?: return ""
        // Bytes that are not valid UTF-8 become replacement characters rather than an exception.
        return bytes.decodeToString()
    }

    /** Decodes %XX escapes as UTF-8 bytes; a '+' stays a '+'. Malformed escapes stay as written. */
    fun percentDecode(text: String): String {
        // Text without '%' is returned unchanged without copying.
        if ('%' !in text) return text
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            // An escape needs two hex digits after the '%'. A '%' too close to the end or followed
            // by non-hex goes to the else branch and is copied literally.
            if (text[i] == '%' && i + 2 < text.length && text[i + 1].isHex() && text[i + 2].isHex()) {
                // Escapes are written as raw bytes, so "%C3%A9" collects two bytes that decode
                // together into one character at the end.
                out.write(text.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                // Plain text runs are copied whole, so characters outside the BMP stay intact.
                val end = text.indexOf('%', i + 1).let { if (it < 0) text.length else it }
                out.write(text.substring(i, end).encodeToByteArray())
                i = end
            }
        }
        return out.toByteArray().decodeToString()
    }

    private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    /** The parts of a URL-style link. */
    internal class UrlParts(
        val scheme: String,
        val user: String?,
        val host: String,
        val port: Int,
        val query: Map<String, String>,
        val fragment: String,
    )

    internal fun splitUrl(link: String): UrlParts {
        val scheme = schemeOf(link)
        /**
         * The fragment is everything after the first '#', percent-decoded; with no '#' it is "".
         */
        val fragment = percentDecode(link.substringAfter('#', ""))
        val rest = link.substringBefore('#').substringAfter("://")
        /**
         * The authority ends at the first '/' or '?'; any path is skipped because nothing below
         * reads it.
         */
        val cut = rest.indexOfFirst { it == '/' || it == '?' }
        val authority = if (cut < 0) rest else rest.substring(0, cut)
        /**
         * Query pairs are split on '&' and both sides percent-decoded. A key without '=' maps to
         * "", and with a repeated key the last value wins.
         */
        val query = rest.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { percentDecode(it.substringBefore('=')) to percentDecode(it.substringAfter('=', "")) }
        /**
         * The last '@' is the split point, so an unescaped '@' inside the user info stays in user.
         */
        val at = authority.lastIndexOf('@')
        val user = if (at >= 0) authority.substring(0, at) else null
        val hostPort = authority.substring(at + 1)
        /**
         * Bracketed IPv6: "[2001:db8::1]:443" gives host "2001:db8::1" and port "443".
         */
        val (host, port) = if (hostPort.startsWith("[")) {
            hostPort.substring(1, hostPort.indexOf(']')) to hostPort.substringAfter("]:", "")
        } else {
            // Otherwise the last ':' splits host from port; with no ':' the whole text is the host
            // and the port is "".
            hostPort.substringBeforeLast(':') to hostPort.substringAfterLast(':', "")
        }
        /**
         * A missing or non-numeric port becomes 0, which parse then rejects.
         */
        return UrlParts(scheme, user, host, port.toIntOrNull() ?: 0, query, fragment)
    }

    /**
     * Keys are tried in order and blank values are skipped, so an alias such as "peer" is used
     * only when "sni" is absent or blank.
     */
    private fun Map<String, String>.str(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { k -> this[k]?.trim()?.takeIf { it.isNotEmpty() } }

    /**
     * Only "1", "true" and "yes" (case-insensitive) count; null or anything else is false.
     */
    private fun truthy(v: String?): Boolean = v != null && (v == "1" || v.equals("true", true) || v.equals("yes", true))

    /**
     * A security of "none" is stored as "", the same as no security; the default depends on the
     * protocol.
     */
    private fun tlsOf(q: Map<String, String>, defaultSecurity: String): SecurityConfig = SecurityConfig(
        security = (q.str("security") ?: defaultSecurity).lowercase().let { if (it == "none") "" else it },
        sni = q.str("sni", "peer"),
        fingerprint = q.str("fp"),
        alpn = q.str("alpn"),
        allowInsecure = truthy(q["allowInsecure"]) || truthy(q["insecure"]),
        echConfigList = q.str("ech"),
        cipherSuites = q.str("cs"),
        verifyPeerCertByName = q.str("vcn"),
        publicKey = q.str("pbk"),
        shortId = q.str("sid"),
        spiderX = q.str("spx"),
    )

    /**
     * A headerType of "none" is stored as null.
     */
    private fun transportOf(q: Map<String, String>, defaultNetwork: String = "tcp"): TransportConfig = TransportConfig(
        network = (q.str("type") ?: defaultNetwork).lowercase(),
        headerType = q.str("headerType")?.takeIf { it != "none" },
        host = q.str("host"),
        path = q.str("path"),
        serviceName = q.str("serviceName"),
        authority = q.str("authority"),
        mode = q.str("mode"),
        finalMask = q.str("fm"),
        headers = q.str("headers"),
    )

    private fun parseUrl(link: String, protocol: Protocol): ServerConfig {
        val u = splitUrl(link)
        val q = u.query
        // The user info is percent-decoded once here and shared by every protocol branch below.
        val user = u.user?.let { percentDecode(it) }
        val base = ServerConfig(
            protocol = protocol,
            remark = u.fragment,
            address = u.host,
            port = u.port,
            core = q.str("core").orEmpty(),
            isWarp = truthy(q["warp"]),
            pinnedCertSha256 = q.str("pcs", "pinSHA256"),
        )
        return when (protocol) {
            // VLESS reads encryption with "none" as default; Trojan always gets "none" and
            // defaults to tls security.
            Protocol.VLESS, Protocol.TROJAN -> base.copy(
                userId = user.orEmpty(),
                encryption = if (protocol == Protocol.VLESS) q.str("encryption") ?: "none" else "none",
                flow = q.str("flow"),
                tls = tlsOf(q, if (protocol == Protocol.TROJAN) "tls" else ""),
                transport = transportOf(q),
            )
            // Hysteria always gets a udp transport; only the fm key carries over from the query.
            Protocol.HYSTERIA -> base.copy(
                userId = user.orEmpty(),
                tls = tlsOf(q, "tls"),
                obfsPassword = q.str("obfs-password"),
                portHopping = q.str("mport"),
                hopInterval = q.str("hop_interval"),
                bandwidthUp = q.str("upmbps"),
                bandwidthDown = q.str("downmbps"),
                transport = TransportConfig(network = "udp", finalMask = q.str("fm")),
            )
            Protocol.WIREGUARD, Protocol.MASQUE -> base.copy(
                secretKey = user.orEmpty(),
                peerPublicKey = q.str("publickey", "publicKey").orEmpty(),
                preSharedKey = q.str("presharedkey"),
                localAddresses = q.str("address", "ip")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(),
                allowedIps = q.str("allowedips")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(),
                reserved = q.str("reserved"),
                wireguardMtu = q.str("mtu")?.toIntOrNull(),
                wireguardKeepalive = q.str("keepalive")?.toIntOrNull(),
                username = q.str("username"),
                userId = q.str("password").orEmpty(),
                tls = if (protocol == Protocol.MASQUE) tlsOf(q, "tls") else SecurityConfig(),
                transport = if (protocol == Protocol.MASQUE) transportOf(q, "masque") else TransportConfig(network = "udp", finalMask = q.str("fm")),
            )
            Protocol.SOCKS, Protocol.HTTP -> {
                // Credentials without ':' are tried as base64; the decoded text is used only if it
                // contains ':', otherwise the raw text stays.
                val creds = user?.let { raw ->
                    // user:pass, or base64 of it (older SOCKS links).
                    if (':' in raw) raw else decodeBase64Utf8(raw).takeIf { ':' in it } ?: raw
                }
                base.copy(
                    username = creds?.substringBefore(':')?.takeIf { it.isNotEmpty() },
                    userId = creds?.substringAfter(':', "").orEmpty(),
                    tls = tlsOf(q, if (u.scheme == "https") "tls" else ""),
                    transport = transportOf(q),
                )
            }
            else -> error("unsupported")
        }
    }

    private fun parseShadowsocks(link: String): ServerConfig {
        var l = link
        // Legacy form: ss://base64(method:password@host:port)#remark
        val body = l.substringAfter("://").substringBefore('#').substringBefore('?')
        // No '@' before the query or fragment means the whole server is base64.
        if ('@' !in body) {
            val decoded = decodeBase64Utf8(body)
            val frag = if ('#' in l) "#" + l.substringAfter('#') else ""
            val query = l.substringBefore('#').substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
            // The decoded text is split at its last '@' into credentials and host:port, and the
            // credentials at their first ':' into method and password. The link is then rebuilt in
            // user@host form with the original query and fragment kept, so both forms share the
            // parsing below.
            l = "ss://" + decoded.substringBeforeLast('@').let { ShareLink.enc(it.substringBefore(':')) + ":" + ShareLink.enc(it.substringAfter(':')) } +
                "@" + decoded.substringAfterLast('@') + query + frag
        }
        val u = splitUrl(l)
        val rawUser = u.user.orEmpty()
        // User info is either plain "method:password" after percent-decoding or base64 of it.
        val creds = if (':' in percentDecode(rawUser)) percentDecode(rawUser) else decodeBase64Utf8(percentDecode(rawUser))
        val q = u.query
        var transport = transportOf(q)
        var tls = tlsOf(q, "")
        // SIP003 plugin: v2ray-plugin (websocket) or obfs-local (http header).
        q.str("plugin")?.let { plugin ->
            val opts = plugin.split(';').map { it.trim() }
            // A plugin value looks like "name;key=value;...": the first item is the name and the
            // rest are options.
            val name = opts.first()
            val kv = opts.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
            // v2ray-plugin counts as websocket when mode is absent or empty; any other mode leaves
            // the transport as read from the query.
            if (name.contains("v2ray") && kv["mode"].orEmpty().ifEmpty { "websocket" } == "websocket") {
                transport = transport.copy(network = "ws", host = kv["host"]?.ifEmpty { null }, path = kv["path"]?.ifEmpty { null })
                // A "tls" option turns on tls whatever its value; an sni from the query wins over
                // the plugin host.
                if ("tls" in kv) tls = tls.copy(security = "tls", sni = tls.sni ?: kv["host"]?.ifEmpty { null })
            } else if (name.contains("obfs") && kv["obfs"] == "http") {
                transport = transport.copy(headerType = "http", host = kv["obfs-host"]?.ifEmpty { null })
            }
        }
        // The method is trimmed and lowercased, and an empty one becomes null; the password is
        // everything after the first ':'.
        return ServerConfig(
            protocol = Protocol.SHADOWSOCKS,
            remark = u.fragment,
            address = u.host,
            port = u.port,
            shadowsocksMethod = creds.substringBefore(':').trim().lowercase().takeIf { it.isNotEmpty() },
            userId = creds.substringAfter(':', ""),
            tls = tls,
            transport = transport,
            core = q.str("core").orEmpty(),
            isWarp = truthy(q["warp"]),
        )
    }

    private fun parseVmess(link: String): ServerConfig {
        val payload = link.substringAfter("://").substringBefore('#')
        // The cast throws for a payload that is JSON but not an object, which parse turns into
        // null.
        val obj = json.parseToJsonElement(decodeBase64Utf8(payload)) as JsonObject
        // Values are read as text whether the JSON holds them as strings or numbers, so a port of
        // 443 or "443" both parse; blank values count as absent.
        fun s(k: String) = (obj[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        val net = (s("net") ?: "tcp").lowercase()
        // For grpc, path stands in for a missing serviceName, and type becomes the mode only when
        // it is "gun" or "multi".
        val grpc = net == "grpc"
        return ServerConfig(
            protocol = Protocol.VMESS,
            remark = s("ps") ?: percentDecode(link.substringAfter('#', "")),
            address = s("add").orEmpty(),
            port = s("port")?.toIntOrNull() ?: 0,
            userId = s("id").orEmpty(),
            vmessSecurity = s("scy") ?: "auto",
            tls = SecurityConfig(
                security = (s("tls") ?: "").lowercase().let { if (it == "none") "" else it },
                sni = s("sni"),
                fingerprint = s("fp"),
                alpn = s("alpn"),
                allowInsecure = truthy(s("allowInsecure")) || truthy(s("insecure")),
                echConfigList = s("ech"),
                cipherSuites = s("cs"),
                verifyPeerCertByName = s("vcn"),
                publicKey = s("pbk"),
                shortId = s("sid"),
                spiderX = s("spx"),
            ),
            transport = TransportConfig(
                network = net,
                headerType = if (grpc) null else s("type")?.takeIf { it != "none" },
                host = s("host"),
                path = if (grpc) null else s("path"),
                serviceName = if (grpc) s("serviceName") ?: s("path") else null,
                authority = s("authority"),
                mode = if (grpc) s("mode") ?: s("type")?.takeIf { it == "gun" || it == "multi" } else s("mode"),
                finalMask = s("fm"),
            ),
            core = s("core").orEmpty(),
        )
    }
}
