/*
 * Finds the item at an index, then returns the content-type function's result for it.
 */
package dev.rennelia.zedsecure.ui.onboarding

/** Maps an index to the content type of the item at that index. */
internal class RegionStepContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
