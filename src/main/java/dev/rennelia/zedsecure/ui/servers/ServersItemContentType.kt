/*
 * Supplies the content type for each grid index. Returning null places every item in one shared
 * reuse group.
 */
package dev.rennelia.zedsecure.ui.servers

/**
 * Content-type lambda for the server grid's indexed items. Reads the item at the index and
 * returns null.
 */
private class ServersItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
