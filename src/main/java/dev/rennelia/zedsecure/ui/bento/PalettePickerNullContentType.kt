/*
 * Supplies a content-type function that maps every item to null.
 */
package dev.rennelia.zedsecure.ui.bento

// Content type for palette picker items: always null.
@Suppress("MemberVisibilityCanBePrivate")
internal object PalettePickerNullContentType {
    val contentType = { _: Any? -> null }
}
