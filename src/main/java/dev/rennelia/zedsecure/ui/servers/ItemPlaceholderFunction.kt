/*
 * Returns null for every valid index, whether or not the item is null.
 */
package dev.rennelia.zedsecure.ui.servers

class ItemPlaceholderFunction(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
