/*
 * A single shared function that returns null for any item.
 */
package dev.rennelia.zedsecure.ui.servers

/** Default content type for list items: every item has none. */
object NullContentType: Function1<Any?, Nothing?> {
    override operator fun invoke(p1: Any?): Nothing? = null
}
