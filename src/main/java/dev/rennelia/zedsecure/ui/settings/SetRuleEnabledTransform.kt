/*
 * Builds a list transform that sets one rule's enabled flag. The match is by id, so a stale copy
 * of the rule still reaches its row.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

// Maps over the order list and sets `enabled` to [on] on the
// item whose id matches the toggled rule. copy() keeps all
// other fields of that item.
internal class SetRuleEnabledTransform(
    private val rule: RulesetItem,
    private val on: Boolean,
) : (List<RulesetItem>) -> List<RulesetItem> {
    /**
     * Every item sharing the id changes, and a list with no match comes back with the same items.
     */
    override fun invoke(items: List<RulesetItem>): List<RulesetItem> =
        items.map { if (it.id == rule.id) it.copy(enabled = on) else it }
}
