/*
 * Adapts a key function that takes the index and the item into the index-only form, looking up the
 * item for each index.
 */
package dev.rennelia.zedsecure.ui.servers

/**
 * Key lambda for the server grid's indexed items.
 *
 * Passes the index and the item at that index to the captured key function.
 */
private class ServersItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
