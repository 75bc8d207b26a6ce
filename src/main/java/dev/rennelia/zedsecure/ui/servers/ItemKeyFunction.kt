/*
 * Turns a two-argument key lambda plus a list into an index-only lookup.
 */
package dev.rennelia.zedsecure.ui.servers

class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
