/*
 * Supplies a content type for each list index.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.RulesetItem

class ItemsIndexedContentTypeLambda(
    private val items: List<RulesetItem>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        // Null for every index, so all rows share one content type.
        return null
    }
}
