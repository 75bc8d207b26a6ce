/*
 * Supplies a list transform whose result is orderState.value, read each time it is invoked. A
 * settings update built with it therefore writes out the UI's current ordering.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

// Ignores the incoming list and returns the current in-UI
// order held by [orderState].
internal class ReadOrderTransform(
    private val orderState: androidx.compose.runtime.MutableState<List<RulesetItem>>,
) : (List<RulesetItem>) -> List<RulesetItem> {
    override fun invoke(items: List<RulesetItem>): List<RulesetItem> = orderState.value
}
