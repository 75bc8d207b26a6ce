/*
 * Binds one row and its context to a no-argument callback. Each call forwards settings,
 * deletingState, onUpdate and the rule to requestDelete, which decides what happens next.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RulesetItem

// Hands the tapped row to the delete request flow.
internal class DeleteRuleAction(
    private val rule: RulesetItem,
    private val settings: AppSettings,
    private val deletingState: androidx.compose.runtime.MutableState<RulesetItem?>,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) : () -> Unit {
    override fun invoke() {
        requestDelete(settings, deletingState, onUpdate, rule)
    }
}
