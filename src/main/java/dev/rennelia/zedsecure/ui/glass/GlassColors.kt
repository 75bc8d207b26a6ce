/*
 * Holds every color token, surface color, semantic color and flag the glass UI draws with as one
 * immutable value, and maps ping latency onto the semantic colors.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.domain.model.GlassWallpaper

/**
 * Semantic color palette for the glass UI.
 */
@Immutable
data class GlassColors(
    val dark: Boolean,

    /** Accent tint. */
    val tint: Color,

    // ---- Tokens (labels / hierarchy) ----
    val label: Color,
    val label2: Color,
    val label3: Color,
    val separator: Color,
    val fill: Color,
    val fill2: Color,
    val page: Color,
    val cell: Color,
    val solidCell: Color,
    val chrome: Color,
    val chromeSolid: Color,

    // ---- Surfaces ----
    val module: Color,
    val rimHi: Color,
    val rimMid: Color,
    val rimLo: Color,
    val highlight: Color,
    val platter: Color,
    val thumb: Color,
    val dim: Color,
    val sheet: Color,
    val menu: Color,

    // ---- Semantic ----
    val green: Color,
    val red: Color,
    val orange: Color,

    // ---- Shadow base color ----
    val shadow: Color,

    // ---- Flags ----
    val translucent: Boolean,
    val reduced: Boolean,

    val wallpaper: GlassWallpaper,
) {
    /** Color for a ping in milliseconds; null means not measured. */
    fun pingColor(ms: Int?): Color = when {
        // An unmeasured ping uses the muted third-level label color instead of a status color.
        ms == null -> label3
        // Zero or negative values get the same red as slow pings; this is checked before the green
        // band so that 0 is not shown as fast.
        ms <= 0 -> red
        // For example, 150 ms is green, while exactly 200 falls through to orange.
        ms < 200 -> green
        // 200–399 ms is orange; 400 and above reach the red fallback.
        ms < 400 -> orange
        else -> red
    }
}
