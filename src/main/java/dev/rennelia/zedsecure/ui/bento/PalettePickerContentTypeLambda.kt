/*
 * Turns a content-type function over palette/label pairs into one keyed by list index.
 */
package dev.rennelia.zedsecure.ui.bento

import dev.rennelia.zedsecure.domain.model.BentoPalette

@Suppress("MemberVisibilityCanBePrivate")
internal class PalettePickerContentTypeLambda(
    private val contentType: (Pair<BentoPalette, String>) -> Any?,
    val items: List<Pair<BentoPalette, String>>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
