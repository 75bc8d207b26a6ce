/*
 * The routing part of the Xray config: the mode switches become locked rules, geo matchers stay
 * only when the geo files hold their codes, rules routed to a saved profile get that server's
 * outbound, and the helpers SingBoxConvert shares (masqueHeaders, hopIntervalOf) keep their rules.
 */
package dev.rennelia.zedsecure.config

import dev.rennelia.zedsecure.domain.config.ConfigParser
import dev.rennelia.zedsecure.domain.config.GeoCodes
import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.config.XrayJsonBuilder
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RoutingMode
import dev.rennelia.zedsecure.domain.model.RulesetItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RoutingJsonTest {

    private val server = ConfigParser.parse("vless://27848739-7e62-4138-9fd3-098a63964b6b@a.example.com:443?security=tls#A")!!
    private val other = ConfigParser.parse("trojan://pw@b.example.com:443#B")!!

    private fun rules(json: String): List<JsonObject> =
        Json.parseToJsonElement(json).jsonObject["routing"]!!.jsonObject["rules"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun rulesFollowModeGeoFilesAndProfiles() {
        val settings = AppSettings(
            routingMode = RoutingMode.BypassLanAndIran,
            rulesets = listOf(
                RulesetItem("mine", domain = listOf("geosite:openai", "domain:example.org"), outboundTag = RulesetItem.profileTag("p2")),
                RulesetItem("off", enabled = false, ip = listOf("1.1.1.1"), outboundTag = RulesetItem.BLOCK),
                RulesetItem(RoutingMigration.ID_LAN, enabled = false, outboundTag = RulesetItem.DIRECT),
            ),
        )
        // The Iran rule, not stored yet, leads; the stored LAN rule keeps its place.
        assertEquals(listOf(RoutingMigration.ID_IRAN, "mine", "off", RoutingMigration.ID_LAN), RoutingMigration.effectiveRulesets(settings).map { it.id })
        // The stored LAN rule was unlocked (the page's Unlock), so it stays unlocked; Iran keeps its lock.
        assertEquals(listOf(true, false), RoutingMigration.effectiveRulesets(settings).filter { it.id in RoutingMigration.MODE_IDS }.map { it.locked })

        // No geo files: only the user rule without geo codes is left, and it gets the profile's outbound.
        val noGeo = XrayJsonBuilder.build(server, settings, null, 20000) { id -> other.takeIf { id == "p2" } }
        assertEquals(listOf(listOf("domain:example.org")), rules(noGeo).map { r -> r["domain"]!!.jsonArray.map { it.jsonPrimitive.content } })
        val outbounds = Json.parseToJsonElement(noGeo).jsonObject["outbounds"] as JsonArray
        assertEquals(listOf("proxy", "profile:p2", "direct", "block"), outbounds.map { it.jsonObject["tag"]!!.jsonPrimitive.content })

        // Geo files with IR and PRIVATE but no OPENAI: the Iran rule keeps both matchers, openai is skipped.
        val geo = GeoCodes(site = setOf("IR"), ip = setOf("IR", "PRIVATE"))
        assertEquals(listOf("geosite:openai"), geo.missingIn(settings.rulesets))
        val withGeo = rules(XrayJsonBuilder.build(server, settings, geo, 20000))
        assertEquals(listOf("direct"), withGeo.map { it["outboundTag"]!!.jsonPrimitive.content })
        assertEquals("[\"geosite:ir\"]", withGeo.single()["domain"].toString())
    }

    @Test
    fun sharedHelpers() {
        assertEquals(mapOf("X-Token" to "a:b", "User-Agent" to "z"), XrayJsonBuilder.masqueHeaders("X-Token: a:b\nHost: evil\n:authority: x\nUser-Agent: z"))
        assertNull(XrayJsonBuilder.masqueHeaders(" Connection: close "))
        assertEquals(listOf("30", "10-30", "15", "30"), listOf(null, "10-30s", "15s", "30-10").map { XrayJsonBuilder.hopIntervalOf(it) })
        val dns = Json.parseToJsonElement(XrayJsonBuilder.build(server, AppSettings(remoteDns = "9.9.9.9:5353,1.1.1.1"), null)).jsonObject["dns"]!!
        assertEquals("[{\"address\":\"9.9.9.9\",\"port\":5353},\"1.1.1.1\",\"8.8.8.8\"]", dns.jsonObject["servers"].toString())
    }
}
