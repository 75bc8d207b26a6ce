/*
 * Turns the settings into the rule list the cores apply. The routing mode and ad blocking were
 * once separate switches; they now become locked rules at the head of the list (changed through
 * their switches), followed by the user's own rules. A stored rule with the same id as a mode
 * rule keeps the user's lock, enabled state and target, so an unlocked mode rule can be edited.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RoutingMode
import dev.rennelia.zedsecure.domain.model.RulesetItem

/** The effective routing rules of a settings value. */
object RoutingMigration {

    const val ID_ADS = "mode-ads"
    const val ID_LAN = "mode-lan"
    const val ID_IRAN = "mode-iran"

    /** The ids of the mode rules; they always stand at the head of the list, in mode order. */
    val MODE_IDS = setOf(ID_ADS, ID_LAN, ID_IRAN)

    /** The locked mode rules, then the user's rules, in match order. */
    fun effectiveRulesets(settings: AppSettings): List<RulesetItem> {
        val mode = buildList {
            if (settings.blockAds) add(RulesetItem(ID_ADS, "Ads", locked = true, domain = listOf("geosite:category-ads-all"), outboundTag = RulesetItem.BLOCK))
            if (settings.routingMode == RoutingMode.BypassLan || settings.routingMode == RoutingMode.BypassLanAndIran) {
                add(RulesetItem(ID_LAN, "LAN", locked = true, ip = listOf("geoip:private"), outboundTag = RulesetItem.DIRECT))
            }
            if (settings.routingMode == RoutingMode.BypassIran || settings.routingMode == RoutingMode.BypassLanAndIran) {
                add(RulesetItem(ID_IRAN, "Iran", locked = true, domain = listOf("geosite:ir"), ip = listOf("geoip:ir"), outboundTag = RulesetItem.DIRECT))
            }
        }
        val stored = settings.rulesets.associateBy { it.id }
        val head = mode.map { rule -> stored[rule.id]?.let { rule.copy(locked = it.locked, enabled = it.enabled, outboundTag = it.outboundTag) } ?: rule }
        // Mode rules whose switch is now off are dropped with it.
        return head + settings.rulesets.filter { it.id !in MODE_IDS }
    }
}
