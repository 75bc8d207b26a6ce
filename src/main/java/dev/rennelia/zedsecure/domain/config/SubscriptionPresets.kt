/*
 * Rewrites proxy share links so that a subscription preset's client settings end up inside them.
 * It can also pin the link to a transport core. `rewrite` picks a path by scheme: VMess links are
 * base64 JSON whose fields are changed directly; URL-style links are split into authority, path,
 * query and fragment and then rebuilt; mask-only schemes only get `fm`; any other scheme is
 * returned unchanged. Query values are stored percent-encoded through `ShareLink.enc` and read
 * back through `ConfigParser.percentDecode`, so reads and writes of the same parameter agree. Both
 * paths keep the `#` fragment exactly as it was.
 */
package dev.rennelia.zedsecure.domain.config

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Rewrites a proxy share link to (re)apply the client parameters a
 * [SubscriptionPreset] sets (address / SNI / Host, fingerprint, ALPN, cipher
 * suites, final mask, ECH), applied to the query/JSON fields of the link.
 */
object SubscriptionPresets {

    /**
     * Schemes whose share link is a URL with an authority and query, rebuilt by `rewriteUrl`.
     */
    private val URL_SCHEMES = setOf("vless", "trojan", "ss", "hysteria2", "hy2", "tuic")
    /**
     * Schemes for which `rewrite` applies only the preset's final mask, leaving every other
     * parameter alone.
     */
    private val MASK_ONLY_SCHEMES = setOf("wireguard", "wg", "socks", "socks5", "http", "https")
    /**
     * Schemes `withCore` will tag; any other scheme passes through unchanged.
     */
    private val CORE_SCHEMES = setOf(
        "vless", "vmess", "trojan", "ss", "hysteria2", "hy2", "wireguard", "wg", "socks", "socks5", "http", "https",
    )

    fun rewrite(link: String, preset: SubscriptionPreset): String {
        // A link with no "://" yields an empty scheme, which matches no branch and is returned as
        // is.
        val scheme = link.substringBefore("://", "").lowercase()
        return when {
            scheme == "vmess" -> rewriteVmess(link, preset)
            scheme in URL_SCHEMES -> rewriteUrl(scheme, link, preset)
            scheme in MASK_ONLY_SCHEMES -> {
                val fm = preset.finalMask.trim()
                if (fm.isNotEmpty()) setQuery(link, "fm", fm) else link
            }
            else -> link
        }
    }

    private fun encode(value: String) = ShareLink.enc(value)

    /** Set (or remove when [value] is null) a single query parameter, preserving the rest. */
    private fun setQuery(link: String, key: String, value: String?): String {
        // The fragment is split off first so that a '?' or '&' inside the name cannot be mistaken
        // for query text.
        val frag = if (link.contains('#')) "#" + link.substringAfter('#') else ""
        val noFrag = link.substringBefore('#')
        val body = noFrag.substringBefore('?')
        val q = noFrag.substringAfter('?', "")
        val pairs = q.split('&').filter { it.isNotEmpty() && it.substringBefore('=') != key }
        val newPairs = if (value != null) pairs + "$key=${encode(value)}" else pairs
        // If no pairs remain, the '?' is left out too, so removing the only parameter gives back
        // the bare body.
        return body + (if (newPairs.isEmpty()) "" else "?" + newPairs.joinToString("&")) + frag
    }

    // ALPN picked for "auto" by transport: http/1.1 for ws/httpupgrade,
    // h2 first for xhttp/splithttp, none otherwise.
    internal fun autoAlpn(network: String?): String? = when (network?.lowercase()) {
        // A link without a type/net field gets no automatic ALPN.
        null -> null
        "ws", "httpupgrade" -> "http/1.1"
        "xhttp", "splithttp" -> "h2,http/1.1"
        else -> null
    }

    private fun rewriteUrl(scheme: String, link: String, preset: SubscriptionPreset): String {
        val frag = if (link.contains('#')) "#" + link.substringAfter('#', "") else ""
        val noFrag = link.substringBefore('#')
        val afterScheme = noFrag.substringAfter("://")
        // The authority ends at the first '/' or '?', so a link with no path still has its query
        // separated.
        val slash = afterScheme.indexOfFirst { it == '/' || it == '?' }
        val authority = if (slash < 0) afterScheme else afterScheme.substring(0, slash)
        val tail = if (slash < 0) "" else afterScheme.substring(slash)
        val path = tail.substringBefore('?')
        val q = tail.substringAfter('?', "")
        // The last '@' is used, so any '@' earlier in the authority stays part of the userinfo.
        val at = authority.lastIndexOf('@')
        // An SS link without '@' carries its credentials in an opaque form, so it is returned
        // untouched.
        if (at < 0 && scheme == "ss") return link // legacy whole-link-base64 SS: can't rewrite safely
        val userinfo = if (at >= 0) authority.substring(0, at + 1) else ""
        val hostport = if (at >= 0) authority.substring(at + 1) else authority
        val (host, port) = splitHostPort(hostport)

        // Query as an ordered list so untouched params keep their order.
        val query = q.split('&').filter { it.isNotEmpty() }
            .map { it.substringBefore('=') to it.substringAfter('=', "") }
            .toMutableList()
        // Address override — swap the connect host, keep the port, default SNI/Host
        // to the original host. Skipped for Reality, whose `sni=` is the
        // camouflage/auth target and must not become the CDN domain.
        var newHost = host
        val address = preset.address.trim()
        // Lookups go through `valueOf`, which percent-decodes, so an encoded value such as
        // "reality" still compares correctly.
        val isReality = query.valueOf("security")?.lowercase() == "reality"
        val origNet = query.valueOf("type")?.lowercase()
        // The host is only swapped for CDN-fronted transports; TCP, Reality and links with no type
        // keep their host.
        val fronted = origNet in CDN_NETWORKS && !isReality
        if (address.isNotEmpty() && address != host && fronted) {
            newHost = address
            val hostIsDomain = host.any { it.isLetter() } && !host.contains(':')
            // An explicit security param decides whether TLS is in play; without one, the scheme's
            // default from TLS_SCHEMES applies.
            val encLayer = when (query.valueOf("security")?.lowercase()) {
                "tls", "reality", "xtls" -> true
                "none" -> false
                else -> scheme in TLS_SCHEMES
            }
            if (hostIsDomain && encLayer && query.valueOf("sni").isNullOrBlank()) query.qset("sni", host)
            if (hostIsDomain && origNet in HOST_HEADER_NETWORKS && query.valueOf("host").isNullOrBlank()) query.qset("host", host)
        }
        // SS skips fingerprint, ALPN, ECH and cipher suites; only the final mask below applies to
        // it.
        if (scheme != "ss") {
            preset.fingerprint.trim().takeIf { it.isNotEmpty() }?.let { query.qset("fp", it) }
            val alpn = preset.alpn.trim()
            when {
                // With "auto", the ALPN comes from the link's own type; a transport with no
                // automatic choice leaves any existing alpn as it is.
                alpn.equals("auto", ignoreCase = true) -> autoAlpn(query.valueOf("type"))?.let { query.qset("alpn", it) }
                alpn.isNotEmpty() -> query.qset("alpn", alpn)
            }
            val ech = preset.echConfigList.trim()
            if (ech.isNotEmpty()) {
                query.qset("ech", ech)
                if (preset.finalMask.isBlank()) query.qremove("fm")
                if (preset.cipherSuites.isBlank()) query.qremove("cs")
            }
            preset.cipherSuites.trim().takeIf { it.isNotEmpty() }?.let { query.qset("cs", it) }
        }
        preset.finalMask.trim().takeIf { it.isNotEmpty() }?.let { query.qset("fm", it) }

        val portStr = if (port != null) ":$port" else ""
        // IPv6 literals, whether original or from the address override, must be bracketed again or
        // their ':' would read as a port separator.
        val rebuiltHost = if (newHost.contains(':') && !newHost.startsWith("[")) "[$newHost]" else newHost
        // Keys with an empty value are written bare, so "flag=" comes back as "flag".
        val newQuery = query.joinToString("&") { (k, v) -> if (v.isEmpty()) k else "$k=$v" }
        return buildString {
            append(link.substringBefore("://")); append("://"); append(userinfo)
            append(rebuiltHost); append(portStr); append(path)
            if (newQuery.isNotEmpty()) { append('?'); append(newQuery) }
            append(frag)
        }
    }

    /**
     * Only one ':' means host:port. Zero or several colons mean no port, so "::1" yields ("::1",
     * null). "[::1]:8443" yields ("::1", "8443").
     */
    private fun splitHostPort(hostport: String): Pair<String, String?> {
        if (hostport.startsWith("[")) { // [ipv6]:port
            val end = hostport.indexOf(']')
            val h = hostport.substring(1, end)
            val rest = hostport.substring(end + 1).removePrefix(":")
            return h to rest.ifEmpty { null }
        }
        return if (hostport.count { it == ':' } == 1) {
            hostport.substringBefore(':') to hostport.substringAfter(':')
        } else hostport to null
    }

    private fun rewriteVmess(link: String, preset: SubscriptionPreset): String {
        val payload = link.substringAfter("://").substringBefore('#')
        val decoded = ConfigParser.decodeBase64Utf8(payload)
        // A payload that decodes to anything other than a JSON object leaves the link unchanged.
        val obj = json.parseToJsonElement(decoded) as? JsonObject ?: return link
        val changes = mutableMapOf<String, String>()
        val address = preset.address.trim()
        val origHost = obj.vget("add") ?: ""
        // VMess keeps the connect host in "add", the transport in "net", and TLS in "tls", instead
        // of query params.
        if (address.isNotEmpty() && address != origHost) {
            // Retarget and default SNI/Host from the original host, but only when
            // fronted by a CDN transport — a bare TCP/REALITY share link's `sni`
            // is the TLS/REALITY target and must NOT become the connect host.
            if (obj.vget("net")?.lowercase() in CDN_NETWORKS) {
                changes["add"] = address
                val hostIsDomain = origHost.any { it.isLetter() } && !origHost.contains(':')
                if (hostIsDomain && obj.vget("tls")?.lowercase() == "tls" && obj.vget("sni").isNullOrBlank()) changes["sni"] = origHost
                if (hostIsDomain && obj.vget("net")?.lowercase() in HOST_HEADER_NETWORKS && obj.vget("host").isNullOrBlank()) changes["host"] = origHost
            }
        }
        preset.fingerprint.trim().takeIf { it.isNotEmpty() }?.let { changes["fp"] = it }
        val alpn = preset.alpn.trim()
        when {
            alpn.equals("auto", ignoreCase = true) -> autoAlpn(obj.vget("net"))?.let { changes["alpn"] = it }
            alpn.isNotEmpty() -> changes["alpn"] = alpn
        }
        val ech = preset.echConfigList.trim()
        if (ech.isNotEmpty()) {
            changes["ech"] = ech
            // Fields are cleared by writing an empty string, and only when the key already exists,
            // so no new empty keys are added.
            if (preset.finalMask.isBlank() && obj.containsKey("fm")) changes["fm"] = ""
            if (preset.cipherSuites.isBlank() && obj.containsKey("cs")) changes["cs"] = ""
        }
        preset.cipherSuites.trim().takeIf { it.isNotEmpty() }?.let { changes["cs"] = it }
        preset.finalMask.trim().takeIf { it.isNotEmpty() }?.let { changes["fm"] = it }
        // If nothing changes, the original link is returned, which avoids re-encoding the JSON.
        if (changes.isEmpty()) return link
        val newObj = buildJsonObject {
            // Untouched fields keep their order and JSON types; changed fields are appended at the
            // end as strings.
            for ((k, v) in obj) if (k !in changes) put(k, v)
            for ((k, v) in changes) put(k, JsonPrimitive(v))
        }
        val frag = if (link.contains('#')) "#" + link.substringAfter('#') else ""
        return "vmess://" + Base64.encode(newObj.toString().encodeToByteArray()) + frag
    }
    // Transports that are fronted/CDN-ed — the only ones an address override retargets.
    private val CDN_NETWORKS = setOf("ws", "grpc", "h2", "httpupgrade", "xhttp", "splithttp", "http")
    // The subset whose HTTP Host header is meaningful and spliced from `host`.
    private val HOST_HEADER_NETWORKS = setOf("ws", "httpupgrade", "xhttp", "splithttp", "h2", "http")
    // Schemes that use TLS even without a security= param.
    private val TLS_SCHEMES = setOf("hysteria2", "hy2", "tuic", "trojan")

    // Text of a primitive JSON field, with any surrounding quotes dropped for non-strings.
    private fun JsonObject.vget(k: String) = (this[k] as? JsonPrimitive)?.let { if (it.isString) it.content else it.toString().trim('"') }

    /**
     * A value that fails to percent-decode is used raw instead of failing the lookup.
     */
    private fun decode(v: String) = runCatching { ConfigParser.percentDecode(v) }.getOrDefault(v)

    // Replaces the first entry with this key, or appends one; the value is stored encoded.
    private fun MutableList<Pair<String, String>>.qset(key: String, value: String) {
        // The index search finds only the first matching key, so duplicates after it stay as they
        // are.
        val encoded = encode(value)
        val index = indexOfFirst { it.first == key }
        if (index >= 0) this[index] = key to encoded else add(key to encoded)
    }

    private fun MutableList<Pair<String, String>>.qremove(key: String) { removeAll { it.first == key } }
    private fun List<Pair<String, String>>.valueOf(key: String) =
        firstOrNull { it.first == key }?.second?.let { decode(it) }

    /**
     * Lenient parsing lets loosely formatted VMess JSON still be read.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Pin (or clear) the transport core in a link by scheme:
     *  - VMess (base64 JSON): the "core" field
     *  - others: the "core" query param
     *  - core other than "singbox"/"xray", or an unsupported scheme: unchanged
     */
    fun withCore(link: String, core: String): String {
        val want = core.trim().lowercase()
        // Only "singbox" and "xray" are acted on; "xray" clears the pin and "singbox" sets it.
        if (want != "singbox" && want != "xray") return link
        val scheme = link.substringBefore("://", "").lowercase()
        if (scheme !in CORE_SCHEMES) return link
        val singbox = want == "singbox"
        val payload = link.substringAfter("://").substringBefore('#')
        // A VMess payload containing '@' is treated as URL-style and falls through to the
        // query-param path.
        if (scheme == "vmess" && '@' !in payload) {
            val obj = json.parseToJsonElement(ConfigParser.decodeBase64Utf8(payload)) as? JsonObject ?: return link
            val newObj = buildJsonObject {
                for ((k, v) in obj) if (k != "core") put(k, v)
                // Any existing "core" is removed first, so xray leaves no field and singbox leaves
                // exactly one.
                if (singbox) put("core", JsonPrimitive("singbox"))
            }
            val frag = if (link.contains('#')) "#" + link.substringAfter('#') else ""
            return "vmess://" + Base64.encode(newObj.toString().encodeToByteArray()) + frag
        }
        // Passing null removes "core", which is how xray clears the pin on URL-style links.
        return setQuery(link, "core", if (singbox) "singbox" else null)
    }
}
