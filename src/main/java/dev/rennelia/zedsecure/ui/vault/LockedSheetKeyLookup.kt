/*
 * Maps an index to the key of the list item at that position; an out-of-range index throws.
 */
package dev.rennelia.zedsecure.ui.vault

class LockedSheetKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
