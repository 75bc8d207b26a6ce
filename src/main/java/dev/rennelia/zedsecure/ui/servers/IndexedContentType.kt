/*
 * Turns a per-item content type function into one that takes a list index.
 */
package dev.rennelia.zedsecure.ui.servers

/** Maps a list index to the content type of the item at that index. */
class IndexedContentType(private val contentType: Function1<Any, Any?>, private val items: List<Any>): Function1<Int, Any?> {
    /**
     * The item is looked up first, so the index must be valid.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
