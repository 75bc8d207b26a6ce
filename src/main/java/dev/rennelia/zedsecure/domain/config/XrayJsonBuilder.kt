/*
 * Builds the full Xray (v2ray-format) config for one server: the local SOCKS inbound tagged
 * socks-in on the given port (LocalProxyAuth.secureXray locks it afterwards), the server's
 * outbound with its stream settings (transport, TLS or REALITY), direct and block outbounds, the
 * routing rules of RoutingMigration.effectiveRulesets (geo matchers only when the geo files hold
 * their codes), DNS and the log level. Servers only sing-box runs (runsOnSingBox) are refused with
 * an exception. The keys for the basic protocols (vless, vmess, trojan, ss over tcp/ws/grpc with
 * tls) are ones v2ray 4 accepts too; REALITY, flow, xhttp and finalmask are Xray's own.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.OutboundDomainResolve
import dev.rennelia.zedsecure.domain.model.RulesetItem
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The Xray core config builder and its helpers. */
object XrayJsonBuilder {

    /**
     * Turns one ServerConfig plus the app settings into the JSON text Xray runs. build first
     * resolves the server address through resolve, then makes its outbound with outbound, which
     * appends streamSettings through stream for every protocol but WireGuard. Next, rule turns
     * each enabled ruleset into a routing rule. Two maps are shared along the way and are only
     * read once the root object is assembled, so routing must be computed before it: hosts (name
     * to IP, filled by resolve) and profileOutbounds (one outbound per profile tag, filled by
     * rule). masqueHeaders and hopIntervalOf are standalone parsers of user-typed text.
     */
    const val PROXY_TAG = "proxy"
    private const val DEFAULT_HOP = "30"

    /** Request headers a MASQUE / HTTP outbound may not set itself. */
    private val FORBIDDEN_HEADERS = setOf(
        "host", "connection", "content-length", "transfer-encoding", "upgrade", "keep-alive",
        "proxy-connection", "te", "trailer", "proxy-authorization",
    )

    /**
     * Extra request headers from `Name: value` lines (or `;`-separated pairs, or a JSON object),
     * without pseudo and hop-by-hop headers; null when none remain.
     */
    fun masqueHeaders(h: String?): Map<String, String>? {
        // Null or blank input returns null before any parsing.
        val text = h?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // JSON form keeps only primitive values, as their text content; invalid JSON or a
        // non-object yields no pairs at all.
        val pairs: List<Pair<String, String>> = if (text.startsWith("{")) {
            (runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }.orEmpty()
        } else {
            // Text form splits on newlines and semicolons. A leading-colon line such as ":path:
            // /a" is split at its second colon, giving the key ":path", which the filter below
            // then drops.
            text.split('\n', ';').mapNotNull { line ->
                val i = line.indexOf(':', startIndex = if (line.trimStart().startsWith(":")) line.indexOf(':') + 1 else 0)
                // A colon at index 0 or no colon at all drops the piece; "X-Id: 7" becomes
                // ("X-Id", "7").
                if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
            }
        }
        // Insertion order is kept; a repeated name keeps its first position but takes the later
        // value.
        val out = LinkedHashMap<String, String>()
        for ((k, v) in pairs) {
            // Pseudo-headers and the forbidden names are dropped case-insensitively, so "Host" and
            // "HOST" both go.
            if (k.isEmpty() || k.startsWith(":") || k.lowercase() in FORBIDDEN_HEADERS) continue
            // Names must be visible ASCII without spaces. Values holding CR or LF are skipped so
            // that one entry can never become several header lines.
            if (k.any { it.isWhitespace() || it.code < 0x21 || it.code > 0x7e } || v.any { it == '\r' || it == '\n' }) continue
            out[k] = v
        }
        // Empty becomes null so callers can skip the whole headers block with ?.let.
        return out.takeIf { it.isNotEmpty() }
    }

    /** A hop interval in seconds as "30" or "10-30" (a unit "s" is dropped); "30" when unset or unreadable. */
    fun hopIntervalOf(x: String?): String {
        // Every "s" and space is removed after lowercasing, so "10s - 30s" becomes "10-30"; blank
        // input gives the default.
        val v = x?.trim()?.lowercase()?.replace("s", "")?.replace(" ", "")?.takeIf { it.isNotEmpty() } ?: return DEFAULT_HOP
        val parts = v.split('-')
        // The return inside the inline map leaves the function, so any non-integer part, as in
        // "abc" or "1-x", gives the default.
        val nums = parts.map { it.toIntOrNull() ?: return DEFAULT_HOP }
        return when {
            // A single value must be positive: "0" and "-5" fall to the default (the latter splits
            // into an empty part and fails parsing).
            nums.size == 1 && nums[0] > 0 -> nums[0].toString()
            // A range needs a positive lower bound not above the upper one: "20-20" collapses to
            // "20", while "30-10" and "1-2-3" give "30".
            nums.size == 2 && nums[0] > 0 && nums[1] >= nums[0] -> if (nums[0] == nums[1]) nums[0].toString() else "${nums[0]}-${nums[1]}"
            else -> DEFAULT_HOP
        }
    }

    /** True when [profile] runs on sing-box rather than Xray. */
    fun runsOnSingBox(profile: VpnProfile): Boolean {
        // A profile whose link did not parse is judged by the link's sing-box form alone.
        val c = profile.config ?: return SingBoxLinks.isSingBoxLink(profile.link)
        return runsOnSingBox(c)
    }

    /** True when [server] runs on sing-box rather than Xray: pinned to it, or a protocol Xray lacks. */
    fun runsOnSingBox(server: ServerConfig): Boolean =
        server.core.equals(SubscriptionPreset.CORE_SINGBOX, true) ||
            server.protocol == Protocol.HYSTERIA || server.protocol == Protocol.MASQUE

    /**
     * The Xray config for [server] with [settings]. [geo] are the codes in the geo files (null
     * when they are absent: geo rules are then left out); [profileServer] resolves the servers
     * of rules that route through a saved profile.
     */
    fun build(
        server: ServerConfig,
        settings: AppSettings,
        geo: GeoCodes?,
        port: Int = LocalProxy.SOCKS_PORT,
        profileServer: (String) -> ServerConfig? = { null },
    ): String {
        // Any protocol outside XRAY_PROTOCOLS, such as HYSTERIA or MASQUE, throws
        // IllegalArgumentException here.
        require(server.protocol in XRAY_PROTOCOLS) { "${server.protocol.label} runs on sing-box" }
        // Filled by resolve for the proxy and for every profile outbound, then written into
        // dns.hosts below.
        val hosts = LinkedHashMap<String, String>()
        val proxy = outbound(resolve(server, settings.outboundDomainResolve, hosts), PROXY_TAG)
        // Disabled rules are dropped; the remaining order is the order Xray matches in.
        val rules = RoutingMigration.effectiveRulesets(settings).filter { it.enabled }
        val profileOutbounds = LinkedHashMap<String, JsonObject>()
        // Rules that cannot apply vanish. Each call may also add a profile outbound and hosts
        // entries as a side effect.
        val routing = rules.mapNotNull { rule -> rule(rule, geo, profileServer, profileOutbounds, settings, hosts) }
        val root = buildJsonObject {
            putJsonObject("log") { put("loglevel", settings.logLevel.value) }
            putJsonObject("dns") {
                // A hosts block exists only when ResolveAndAddToHosts recorded at least one name.
                if (hosts.isNotEmpty()) putJsonObject("hosts") { hosts.forEach { (k, v) -> put(k, v) } }
                putJsonArray("servers") {
                    (settings.remoteDns.split(',') + settings.directDns.split(',')).map { it.trim() }.filter { it.isNotEmpty() }.forEach { dns ->
                        // "ip:port" and "[v6]:port" become server objects; names, URLs and bare IPs stay strings.
                        val port = Regex("^\\[?([0-9a-fA-F:.]+?)]?:(\\d{1,5})$").find(dns)?.takeIf { dns.count { it == ':' } == 1 || dns.startsWith("[") }
                        if (port == null) add(dns) else addJsonObject { put("address", port.groupValues[1]); put("port", port.groupValues[2].toInt()) }
                    }
                }
            }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("tag", "socks-in")
                    put("listen", "127.0.0.1")
                    put("port", port)
                    put("protocol", "socks")
                    // UDP is enabled on the SOCKS inbound; it is bound to loopback without auth
                    // here.
                    putJsonObject("settings") { put("auth", "noauth"); put("udp", true); put("ip", "127.0.0.1") }
                    // With sniffing on, Xray reads the HTTP Host or TLS server name to route by
                    // domain.
                    if (settings.sniffing) putJsonObject("sniffing") {
                        put("enabled", true)
                        putJsonArray("destOverride") { add("http"); add("tls") }
                    }
                }
            }
            // Xray sends unmatched traffic to the first outbound, so the proxy must stay first.
            // Profile outbounds follow in first-use order, then direct and block.
            putJsonArray("outbounds") {
                add(proxy)
                profileOutbounds.values.forEach { add(it) }
                addJsonObject { put("tag", RulesetItem.DIRECT); put("protocol", "freedom"); putJsonObject("settings") {} }
                addJsonObject {
                    put("tag", RulesetItem.BLOCK); put("protocol", "blackhole")
                    // Blocked connections get an HTTP response instead of a silent drop.
                    putJsonObject("settings") { putJsonObject("response") { put("type", "http") } }
                }
            }
            putJsonObject("routing") {
                // IPIfNonMatch lets domains that match no domain rule be resolved for the IP
                // rules; without any IP rule, nothing is resolved.
                put("domainStrategy", if (routing.any { it.containsKey("ip") }) "IPIfNonMatch" else "AsIs")
                putJsonArray("rules") { routing.forEach { add(it) } }
            }
        }
        return root.toString()
    }

    /** Protocols with an Xray outbound. */
    private val XRAY_PROTOCOLS = setOf(
        Protocol.VLESS, Protocol.VMESS, Protocol.TROJAN, Protocol.SHADOWSOCKS, Protocol.SOCKS, Protocol.HTTP, Protocol.WIREGUARD,
    )

    /** The routing rule for [rule], or null when nothing of it can apply. */
    private fun rule(
        rule: RulesetItem,
        geo: GeoCodes?,
        profileServer: (String) -> ServerConfig?,
        profileOutbounds: MutableMap<String, JsonObject>,
        settings: AppSettings,
        hosts: MutableMap<String, String>,
    ): JsonObject? {
        // Geo entries are kept only when the geo files hold their code; with geo null, every geo
        // entry goes and plain entries stay.
        val domains = rule.domain.map { it.trim() }.filter { it.isNotEmpty() }
            .filter { !RuleValidation.isGeoDomain(it) || geo?.hasSite(it) == true }
        val ips = rule.ip.map { it.trim() }.filter { it.isNotEmpty() }
            .filter { !RuleValidation.isGeoIp(it) || geo?.hasIp(it) == true }
        val port = rule.port.trim()
        val network = rule.network.trim()
        // A rule with no matcher at all is left out, since a rule with only an outboundTag would
        // catch all traffic.
        if (domains.isEmpty() && ips.isEmpty() && port.isEmpty() && network.isEmpty()) return null
        // A matcher list that lost all its entries (missing geo codes) must not widen the rule.
        if ((rule.domain.isNotEmpty() && domains.isEmpty()) || (rule.ip.isNotEmpty() && ips.isEmpty())) return null
        // A profile tag's outbound is built once and cached under the tag. A missing profile, or
        // one Xray cannot run, makes return null leave rule, dropping the whole rule.
        val tag = RulesetItem.profileIdOf(rule.outboundTag)?.let { id ->
            val t = rule.outboundTag
            if (t !in profileOutbounds) {
                val s = profileServer(id)?.takeIf { it.protocol in XRAY_PROTOCOLS } ?: return null
                profileOutbounds[t] = outbound(resolve(s, settings.outboundDomainResolve, hosts), t)
            }
            t
        } ?: rule.outboundTag.ifBlank { PROXY_TAG }
        return buildJsonObject {
            put("type", "field")
            if (domains.isNotEmpty()) putJsonArray("domain") { domains.forEach { add(it) } }
            if (ips.isNotEmpty()) putJsonArray("ip") { ips.forEach { add(it) } }
            if (port.isNotEmpty()) put("port", port)
            if (network.isNotEmpty()) put("network", network)
            put("outboundTag", tag)
        }
    }

    /** [s] with its address resolved as the setting asks; ResolveAndAddToHosts records it in [hosts]. */
    private fun resolve(s: ServerConfig, mode: OutboundDomainResolve, hosts: MutableMap<String, String>): ServerConfig {
        // No lookup happens for DoNotResolve, for addresses without letters (IPv4 literals) or for
        // addresses with a colon (IPv6 literals).
        if (mode == OutboundDomainResolve.DoNotResolve || s.address.none { it.isLetter() } || ':' in s.address) return s
        // This is a blocking lookup; a failure leaves the server unchanged.
        val ip = runCatching { InetAddress.getByName(s.address).hostAddress }.getOrNull() ?: return s
        // Example: "example.com" with Host "cdn.example.com", TLS set and no SNI gives address =
        // the IP and sni = "cdn.example.com".
        return if (mode == OutboundDomainResolve.ResolveAndReplace) {
            // The Host header, else the name, still goes out as the TLS server name.
            s.copy(address = ip, tls = if (s.tls.security.isNotEmpty() && s.tls.sni == null) s.tls.copy(sni = hostsOf(s.transport).firstOrNull() ?: s.address) else s.tls)
        } else {
            // The outbound keeps the name and Xray's DNS maps it via hosts; a name seen twice
            // keeps the later IP.
            hosts[s.address] = ip
            s
        }
    }

    /** The Xray outbound for [s] under [tag]. */
    fun outbound(s: ServerConfig, tag: String): JsonObject = buildJsonObject {
        put("tag", tag)
        when (s.protocol) {
            Protocol.VLESS -> {
                put("protocol", "vless")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", s.address); put("port", s.port)
                            putJsonArray("users") {
                                addJsonObject {
                                    put("id", s.userId)
                                    // A blank VLESS encryption becomes "none".
                                    put("encryption", s.encryption.ifBlank { "none" })
                                    // flow appears only when non-blank, so plain VLESS carries no
                                    // flow key.
                                    s.flow?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
                                }
                            }
                        }
                    }
                }
            }
            Protocol.VMESS -> {
                put("protocol", "vmess")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", s.address); put("port", s.port)
                            putJsonArray("users") {
                                // alterId is always 0, and a blank security becomes "auto".
                                addJsonObject { put("id", s.userId); put("alterId", 0); put("security", s.vmessSecurity.ifBlank { "auto" }) }
                            }
                        }
                    }
                }
            }
            Protocol.TROJAN -> {
                put("protocol", "trojan")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            // The Trojan password is taken from userId.
                            put("address", s.address); put("port", s.port); put("password", s.userId)
                            s.flow?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
                        }
                    }
                }
            }
            Protocol.SHADOWSOCKS -> {
                put("protocol", "shadowsocks")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            put("address", s.address); put("port", s.port)
                            // A missing Shadowsocks method defaults to aes-256-gcm.
                            put("method", s.shadowsocksMethod ?: "aes-256-gcm"); put("password", s.userId)
                        }
                    }
                }
            }
            Protocol.SOCKS, Protocol.HTTP -> {
                put("protocol", if (s.protocol == Protocol.SOCKS) "socks" else "http")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            put("address", s.address); put("port", s.port)
                            // A users entry appears when either a username or a password is set; a
                            // missing username is sent as an empty string.
                            if (!s.username.isNullOrEmpty() || s.userId.isNotEmpty()) putJsonArray("users") {
                                addJsonObject { put("user", s.username.orEmpty()); put("pass", s.userId) }
                            }
                        }
                    }
                    // Only HTTP proxies carry the filtered extra headers.
                    if (s.protocol == Protocol.HTTP) masqueHeaders(s.transport.headers)?.let { h ->
                        putJsonObject("headers") { h.forEach { (k, v) -> put(k, v) } }
                    }
                }
            }
            Protocol.WIREGUARD -> {
                put("protocol", "wireguard")
                putJsonObject("settings") {
                    put("secretKey", s.secretKey)
                    putJsonArray("address") { s.localAddresses.ifEmpty { listOf("172.16.0.2/32") }.forEach { add(it) } }
                    putJsonArray("peers") {
                        addJsonObject {
                            // IPv6 endpoints are bracketed: "2001:db8::1" on port 51820 gives
                            // "[2001:db8::1]:51820".
                            val host = if (':' in s.address) "[${s.address}]" else s.address
                            put("endpoint", "$host:${s.port}")
                            put("publicKey", s.peerPublicKey)
                            s.preSharedKey?.let { put("preSharedKey", it) }
                            // No allowed IPs means all IPv4 and IPv6 traffic.
                            putJsonArray("allowedIPs") { s.allowedIps.ifEmpty { listOf("0.0.0.0/0", "::/0") }.forEach { add(it) } }
                            // keepAlive is written only when positive.
                            s.wireguardKeepalive?.takeIf { it > 0 }?.let { put("keepAlive", it) }
                        }
                    }
                    s.wireguardMtu?.let { put("mtu", it) }
                    // reserved goes through SingBoxConvert.reservedOf; a null result leaves the
                    // key out.
                    s.reserved?.let { SingBoxConvert.reservedOf(it) }?.let { r -> putJsonArray("reserved") { r.forEach { add(it) } } }
                }
            }
            else -> throw IllegalArgumentException("${s.protocol.label} runs on sing-box")
        }
        // WireGuard gets no streamSettings; every other protocol does.
        if (s.protocol != Protocol.WIREGUARD) stream(s)
    }

    /** The transport's Host header names, trimmed, empty entries dropped. */
    private fun hostsOf(t: TransportConfig): List<String> =
        t.host?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /** streamSettings: network, its settings block and the TLS / REALITY block. */
    private fun JsonObjectBuilder.stream(s: ServerConfig) {
        val t = s.transport
        // "raw" and "" map to tcp, "websocket" to ws; any other name passes through lowercased.
        val net = when (val n = t.network.lowercase()) { "raw", "" -> "tcp"; "websocket" -> "ws"; else -> n }
        val hosts = hostsOf(t)
        val sec = s.tls.security.lowercase()
        putJsonObject("streamSettings") {
            put("network", net)
            // Any security value other than tls or reality is written as "none".
            put("security", if (sec == "tls" || sec == "reality") sec else "none")
            when (net) {
                "tcp" -> if (t.headerType == "http") putJsonObject("tcpSettings") {
                    putJsonObject("header") {
                        put("type", "http")
                        putJsonObject("request") {
                            putJsonArray("path") { (t.path?.split(',') ?: listOf("/")).forEach { add(it.trim()) } }
                            putJsonObject("headers") { if (hosts.isNotEmpty()) putJsonArray("Host") { hosts.forEach { add(it) } } }
                        }
                    }
                }
                "ws" -> putJsonObject("wsSettings") {
                    put("path", t.path ?: "/")
                    // Websocket takes only the first Host value.
                    if (hosts.isNotEmpty()) putJsonObject("headers") { put("Host", hosts.first()) }
                }
                "httpupgrade" -> putJsonObject("httpupgradeSettings") {
                    put("path", t.path ?: "/")
                    hosts.firstOrNull()?.let { put("host", it) }
                }
                "grpc" -> putJsonObject("grpcSettings") {
                    put("serviceName", t.serviceName.orEmpty())
                    // multiMode is set only for mode "multi"; a network outside these cases gets
                    // no settings block.
                    if (t.mode == "multi") put("multiMode", true)
                    t.authority?.let { put("authority", it) }
                }
                "xhttp", "splithttp" -> putJsonObject("xhttpSettings") {
                    put("path", t.path ?: "/")
                    hosts.firstOrNull()?.let { put("host", it) }
                    t.mode?.let { put("mode", it) }
                }
                "h2", "http" -> putJsonObject("httpSettings") {
                    put("path", t.path ?: "/")
                    if (hosts.isNotEmpty()) putJsonArray("host") { hosts.forEach { add(it) } }
                }
                "kcp", "mkcp" -> putJsonObject("kcpSettings") {
                    putJsonObject("header") { put("type", t.headerType ?: "none") }
                    t.path?.let { put("seed", it) }
                }
                "quic" -> putJsonObject("quicSettings") {
                    putJsonObject("header") { put("type", t.headerType ?: "none") }
                }
            }
            val serverName = s.tls.sni ?: hosts.firstOrNull() ?: s.address.takeIf { it.any { c -> c.isLetter() } && ':' !in it }
            if (sec == "tls") putJsonObject("tlsSettings") {
                serverName?.let { put("serverName", it) }
                if (s.tls.allowInsecure) put("allowInsecure", true)
                // ALPN is a comma list, and it is omitted when nothing remains after trimming.
                s.tls.alpn?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }?.let { a ->
                    putJsonArray("alpn") { a.forEach { add(it) } }
                }
                s.tls.fingerprint?.let { put("fingerprint", it) }
                s.tls.echConfigList?.let { put("echConfigList", it) }
                // Pinned certificate hashes are a comma list, trimmed, with empty entries dropped.
                s.pinnedCertSha256?.let { p -> putJsonArray("pinnedPeerCertificateChainSha256") { p.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { add(it) } } }
                // The single verify name is wrapped in a one-element array.
                s.tls.verifyPeerCertByName?.let { put("verifyPeerCertInNames", JsonArray(listOf(JsonPrimitive(it)))) }
            }
            if (sec == "reality") putJsonObject("realitySettings") {
                serverName?.let { put("serverName", it) }
                // REALITY falls back to the chrome fingerprint and an empty public key.
                put("fingerprint", s.tls.fingerprint ?: "chrome")
                put("publicKey", s.tls.publicKey.orEmpty())
                s.tls.shortId?.let { put("shortId", it) }
                s.tls.spiderX?.let { put("spiderX", it) }
            }
            // finalMask text that parses as a JSON object is embedded as an object; anything else
            // is put as a plain string.
            t.finalMask?.let { fm ->
                put("finalmask", runCatching { Json.parseToJsonElement(fm) as JsonObject }.getOrElse { JsonPrimitive(fm) })
            }
        }
    }
}
