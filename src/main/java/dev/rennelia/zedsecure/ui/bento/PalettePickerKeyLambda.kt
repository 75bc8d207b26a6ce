/*
 * Turns a key function over palette/label pairs into one taking a list index.
 */
package dev.rennelia.zedsecure.ui.bento

import dev.rennelia.zedsecure.domain.model.BentoPalette

@Suppress("MemberVisibilityCanBePrivate")
internal class PalettePickerKeyLambda(
    private val key: (Pair<BentoPalette, String>) -> Any?,
    val items: List<Pair<BentoPalette, String>>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
