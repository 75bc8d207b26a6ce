/*
 * Turns a per-item key function into one that takes a list index.
 */
package dev.rennelia.zedsecure.ui.servers

/** Maps a list index to the key of the item at that index. */
class IndexedKey(private val key: Function1<Any, Any>, private val items: List<Any>): Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
