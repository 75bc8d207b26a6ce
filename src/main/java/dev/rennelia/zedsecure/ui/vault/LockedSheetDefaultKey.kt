/*
 * A key function that returns null for every item, whatever it is given.
 */
package dev.rennelia.zedsecure.ui.vault

object LockedSheetDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
