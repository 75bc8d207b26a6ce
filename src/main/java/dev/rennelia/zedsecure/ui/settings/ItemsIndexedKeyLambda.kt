/*
 * Adapts a two-argument key function to a one-argument function of the index, which items must
 * cover or the lookup throws.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

// Key lambda for itemsIndexed: looks up the item at the index and passes both to the key function.
class ItemsIndexedKeyLambda(
    private val key: (Int, RulesetItem) -> Any,
    private val items: List<RulesetItem>,
) : Function1<@ParameterName(name = "index") Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
