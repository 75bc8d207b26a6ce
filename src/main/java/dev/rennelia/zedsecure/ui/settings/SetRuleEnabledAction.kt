/*
 * Adapts a Boolean callback into a settings update. Each call pairs this rule with the new value
 * in a SetRuleEnabledTransform and passes it to mutateSettings.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RulesetItem

// Sets the enabled bit of the tapped row and persists the
// updated ruleset list.
internal class SetRuleEnabledAction(
    private val rule: RulesetItem,
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        mutateSettings(settings, onUpdate, SetRuleEnabledTransform(rule, on))
    }
}
