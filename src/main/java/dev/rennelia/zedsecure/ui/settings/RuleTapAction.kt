/*
 * Routes a row tap into one of two nullable states, based on rule.locked. Only one state is
 * written per tap, and the other keeps its current value.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

// Tapping a locked row marks it for unlocking; tapping any
// other row marks it for editing.
internal class RuleTapAction(
    private val rule: RulesetItem,
    private val unlockingState: androidx.compose.runtime.MutableState<RulesetItem?>,
    private val editingState: androidx.compose.runtime.MutableState<RulesetItem?>,
) : () -> Unit {
    override fun invoke() {
        if (rule.locked) {
            unlockingState.value = rule
        } else {
            editingState.value = rule
        }
    }
}
