/*
 * Binds one rule to a callback that takes a new outbound tag and writes it through mutateSettings.
 * The match is by id, like SetRuleEnabledTransform, so a stale copy of the rule still reaches its
 * row.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RulesetItem

// Sets the outbound tag of the tapped rule and persists the
// updated ruleset list.
internal class RuleTargetChange(
    private val rule: RulesetItem,
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) : (String) -> Unit {
    override fun invoke(tag: String) {
        mutateSettings(settings, onUpdate) { items -> items.map { if (it.id == rule.id) it.copy(outboundTag = tag) else it } }
    }
}
