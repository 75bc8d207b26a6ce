/*
 * Maps an index to the content type of the list item at that position; an out-of-range index
 * throws.
 */
package dev.rennelia.zedsecure.ui.vault

class LockedSheetTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
