/*
 * Draws the palette at one index as a swatch, with colors for the current dark mode and seed,
 * marked when it equals selected.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import dev.rennelia.zedsecure.domain.model.BentoPalette

/**
 * Renders one swatch in the palette picker.
 */
@Composable
internal fun LazyItemScope.PalettePickerItem(
    index: Int,
    items: List<Pair<BentoPalette, String>>,
    dark: Boolean,
    seed: Color,
    selected: BentoPalette,
    onSelect: (BentoPalette) -> Unit,
) {
    val (palette, label) = items[index]
    // Recomputed only when palette, dark or seed changes.
    val colors = remember(palette, dark, seed) { BentoPalettes.of(palette, dark, seed, false) }
    val sel = palette == selected
    // Kept stable across recompositions until onSelect or palette changes.
    val click = remember(onSelect, palette) { { onSelect(palette) } }
    PaletteSwatch(
        label,
        colors,
        sel,
        click,
    )
}
