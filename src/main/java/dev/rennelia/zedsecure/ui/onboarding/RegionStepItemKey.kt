/*
 * Finds the item at an index and returns the key function's result.
 */
package dev.rennelia.zedsecure.ui.onboarding

/** Maps an index to the caller's key for the item at that index. */
private class RegionStepItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int) = key(items[p1])
}
