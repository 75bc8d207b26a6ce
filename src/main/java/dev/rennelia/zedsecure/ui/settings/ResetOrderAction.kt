/*
 * Wraps mutateSettings in a no-argument callback using a ReadOrderTransform. Whatever orderState
 * holds at the moment of the call is what becomes the ruleset list.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RulesetItem

// Persists the in-UI order state as the settings' ruleset
// list.
internal class ResetOrderAction(
    private val settings: AppSettings,
    private val orderState: androidx.compose.runtime.MutableState<List<RulesetItem>>,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) : () -> Unit {
    override fun invoke() {
        mutateSettings(settings, onUpdate, ReadOrderTransform(orderState))
    }
}
