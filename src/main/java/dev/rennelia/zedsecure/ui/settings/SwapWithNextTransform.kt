/*
 * Swaps the item at a fixed index with its successor. The index is captured at construction, so it
 * must still match the list the update receives.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

// Mirror of [SwapWithPreviousTransform]: moves
// [index] one position down (toward the end of the list).
internal class SwapWithNextTransform(
    private val index: Int,
) : (List<RulesetItem>) -> List<RulesetItem> {
    override fun invoke(items: List<RulesetItem>): List<RulesetItem> =
        items.swap(index, index + 1)
}
