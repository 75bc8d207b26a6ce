/*
 * JSON in and out for sing-box configs, and the full sing-box config of a profile. parse is
 * lenient (comments, trailing commas, unquoted values) because sing-box configs are often written
 * by hand; encode writes them indented. config puts the profile's outbound (SingBoxConvert for a
 * ServerConfig, SingBoxLinks for the sing-box-only kinds) behind a local mixed inbound tagged
 * zed-local, which LocalProxyAuth.secureSingBox locks. sing-box has no geosite/geoip files, so geo
 * matchers of the rules are left out.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.LogLevel
import dev.rennelia.zedsecure.domain.model.RulesetItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** sing-box JSON helpers. */
object SingBoxJson {

    private val lenient = Json { isLenient = true; allowComments = true; allowTrailingComma = true }
    private val pretty = Json { prettyPrint = true }

    /** Parses [text] leniently. */
    fun parse(text: String): JsonElement = lenient.parseToJsonElement(text)

    /** [obj] as indented JSON. */
    fun encode(obj: JsonObject): String = pretty.encodeToString(JsonObject.serializer(), obj)

    /**
     * The sing-box config for [profile] with [settings], listening on [port]. Throws when sing-box
     * cannot run the profile.
     */
    fun config(profile: VpnProfile, settings: AppSettings, port: Int = LocalProxy.SOCKS_PORT): String {
        // The outbound reuses Xray's proxy tag, which route.final and the remote DNS detour both
        // point at.
        val tag = XrayJsonBuilder.PROXY_TAG
        val server = profile.config
        // A profile with a parsed ServerConfig goes through SingBoxConvert; otherwise its link is
        // tried as a sing-box-only kind, and a null result becomes the exception.
        val proxy = if (server != null) SingBoxConvert.outbound(server, tag)
        else SingBoxLinks.outbound(profile.link, tag) ?: throw IllegalArgumentException("sing-box cannot run ${profile.name}")
        // Endpoint-type outbounds go in the endpoints array instead of outbounds.
        val endpoint = server != null && SingBoxConvert.isEndpoint(server)
        // Only enabled rules are used, mode rules included, in the order effectiveRulesets
        // returns.
        val rules = RoutingMigration.effectiveRulesets(settings).filter { it.enabled }.mapNotNull { rule ->
            val domains = rule.domain.map { it.trim() }.filter { it.isNotEmpty() && !RuleValidation.isGeoDomain(it) }
            val ips = rule.ip.map { it.trim() }.filter { it.isNotEmpty() && !RuleValidation.isGeoIp(it) }
            // A rule whose domain or ip list held only geo matchers or blanks is dropped whole
            // rather than kept with that list empty; the Iran rule (geosite:ir, geoip:ir) gives
            // null here.
            if ((rule.domain.isNotEmpty() && domains.isEmpty()) || (rule.ip.isNotEmpty() && ips.isEmpty())) return@mapNotNull null
            // A rule left with no matchers at all has nothing to match on and is dropped.
            if (domains.isEmpty() && ips.isEmpty()) return@mapNotNull null
            // Only direct, block and proxy are kept, because the config defines just the proxy and
            // direct outbounds plus the reject action.
            val out = rule.outboundTag.takeIf { it == RulesetItem.DIRECT || it == RulesetItem.BLOCK || it == RulesetItem.PROXY }
                ?: return@mapNotNull null
            buildJsonObject {
                val full = domains.filter { it.startsWith("full:") }.map { it.removePrefix("full:") }
                // Unprefixed entries count as suffixes, so "example.com" and "domain:example.com"
                // both land in domain_suffix; other prefixes fit none of the four lists and are
                // not written.
                val suffix = domains.filter { it.startsWith("domain:") || ':' !in it }.map { it.removePrefix("domain:") }
                val keyword = domains.filter { it.startsWith("keyword:") }.map { it.removePrefix("keyword:") }
                val regex = domains.filter { it.startsWith("regexp:") }.map { it.removePrefix("regexp:") }
                if (full.isNotEmpty()) putJsonArray("domain") { full.forEach { add(it) } }
                if (suffix.isNotEmpty()) putJsonArray("domain_suffix") { suffix.forEach { add(it) } }
                if (keyword.isNotEmpty()) putJsonArray("domain_keyword") { keyword.forEach { add(it) } }
                if (regex.isNotEmpty()) putJsonArray("domain_regex") { regex.forEach { add(it) } }
                if (ips.isNotEmpty()) putJsonArray("ip_cidr") { ips.forEach { add(it) } }
                // There is no block outbound, so block becomes the reject action.
                if (out == RulesetItem.BLOCK) put("action", "reject") else put("outbound", out)
            }
        }
        return encode(buildJsonObject {
            putJsonObject("log") {
                // sing-box takes "warn" rather than the Warning value, and None maps to the panic
                // level plus disabled.
                put("level", when (settings.logLevel) { LogLevel.Warning -> "warn"; LogLevel.None -> "panic"; else -> settings.logLevel.value })
                if (settings.logLevel == LogLevel.None) put("disabled", true)
            }
            putJsonObject("dns") {
                putJsonArray("servers") {
                    // Only the first entry of each comma-separated DNS list is used; the remote
                    // one runs over TCP through the proxy.
                    addJsonObject { put("tag", "remote"); put("address", "tcp://" + settings.remoteDns.substringBefore(',').trim()); put("detour", tag) }
                    addJsonObject { put("tag", "local"); put("address", settings.directDns.substringBefore(',').trim()); put("detour", RulesetItem.DIRECT) }
                }
                put("final", "remote")
            }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("type", "mixed")
                    put("tag", "zed-local")
                    put("listen", "127.0.0.1")
                    put("listen_port", port)
                }
            }
            if (endpoint) putJsonArray("endpoints") { add(proxy) }
            putJsonArray("outbounds") {
                if (!endpoint) add(proxy)
                addJsonObject { put("type", "direct"); put("tag", RulesetItem.DIRECT) }
            }
            putJsonObject("route") {
                putJsonArray("rules") {
                    // Sniffing comes first so the domain rules after it can match sniffed names.
                    if (settings.sniffing) addJsonObject { put("action", "sniff") }
                    rules.forEach { add(it) }
                }
                // Traffic that no rule matches goes to the proxy.
                put("final", tag)
            }
        })
    }
}
