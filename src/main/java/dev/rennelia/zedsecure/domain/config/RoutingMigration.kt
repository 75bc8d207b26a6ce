/*
 * Turns the settings into the rule list the cores apply. The routing mode and ad blocking were
 * once separate switches; they now become locked rules (changed through their switches) that
 * join at the head of the list, followed by the user's own rules. Once the list is stored, a mode
 * rule keeps its stored place, lock, enabled state and target, so an unlocked mode rule can be
 * edited and moved; deleting it turns its switch off.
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

    /** The ids of the mode rules. */
    val MODE_IDS = setOf(ID_ADS, ID_LAN, ID_IRAN)

    /** The mode rules not stored yet, then the stored rules, in match order. */
    fun effectiveRulesets(settings: AppSettings): List<RulesetItem> {
        val mode = buildList {
            if (settings.blockAds) add(RulesetItem(ID_ADS, "Ads", locked = true, domain = listOf("geosite:category-ads-all"), outboundTag = RulesetItem.BLOCK))
            if (settings.routingMode.bypassesLan) {
                add(RulesetItem(ID_LAN, "LAN", locked = true, ip = listOf("geoip:private"), outboundTag = RulesetItem.DIRECT))
            }
            if (settings.routingMode.bypassesIran) {
                add(RulesetItem(ID_IRAN, "Iran", locked = true, domain = listOf("geosite:ir"), ip = listOf("geoip:ir"), outboundTag = RulesetItem.DIRECT))
            }
        }
        val stored = settings.rulesets.associateBy { it.id }
        val head = mode.associate { rule -> rule.id to (stored[rule.id]?.let { rule.copy(locked = it.locked, enabled = it.enabled, outboundTag = it.outboundTag) } ?: rule) }
        // Mode rules whose switch is now off are dropped with it.
        return head.values.filter { it.id !in stored } + settings.rulesets.mapNotNull { if (it.id in MODE_IDS) head[it.id] else it }
    }

    /** [settings] storing [rules]; a mode rule left out of them turns its switch off. */
    fun store(settings: AppSettings, rules: List<RulesetItem>): AppSettings {
        val ids = rules.map { it.id }.toSet()
        val lan = ID_LAN in ids && settings.routingMode.bypassesLan
        val iran = ID_IRAN in ids && settings.routingMode.bypassesIran
        return settings.copy(
            rulesets = rules,
            blockAds = settings.blockAds && ID_ADS in ids,
            routingMode = when {
                lan && iran -> RoutingMode.BypassLanAndIran
                lan -> RoutingMode.BypassLan
                iran -> RoutingMode.BypassIran
                else -> RoutingMode.Global
            },
        )
    }

    private val RoutingMode.bypassesLan get() = this == RoutingMode.BypassLan || this == RoutingMode.BypassLanAndIran
    private val RoutingMode.bypassesIran get() = this == RoutingMode.BypassIran || this == RoutingMode.BypassLanAndIran
}
