/*
 * Swaps the item at a fixed index with its predecessor using swap, for MoveUpAction to pass to
 * mutateSettings.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

// Moves [index] one position up by swapping with [index - 1].
internal class SwapWithPreviousTransform(
    private val index: Int,
) : (List<RulesetItem>) -> List<RulesetItem> {
    override fun invoke(items: List<RulesetItem>): List<RulesetItem> =
        items.swap(index, index - 1)
}
