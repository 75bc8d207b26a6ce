/*
 * Holds a fixed palette of fully opaque colours, each in a light and a dark variant chosen by the
 * dark flag, and resolves a GlassTint to one of them. The tint mapping calls the hue functions
 * rather than repeating colour literals, so each value is defined in one place and changing a hue
 * also changes every tint that maps to it.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.domain.model.GlassTint

/**
 * iOS-style system palette. The `dark` flag selects between the light- and
 * dark-mode variants of each colour.
 */
object IosColors {
    /**
     * Each hue returns its dark value when dark is true and its light value otherwise; for
     * example, red(true) gives 0xFFFF4245 and red(false) gives 0xFFFF383C.
     */
    fun red(dark: Boolean): Color = if (dark) Color(0xFFFF4245) else Color(0xFFFF383C)
    fun orange(dark: Boolean): Color = if (dark) Color(0xFFFF9230) else Color(0xFFFF8D28)
    fun yellow(dark: Boolean): Color = if (dark) Color(0xFFFFD600) else Color(0xFFFFCC00)
    fun green(dark: Boolean): Color = if (dark) Color(0xFF30D158) else Color(0xFF34C759)
    fun mint(dark: Boolean): Color = if (dark) Color(0xFF00DAC3) else Color(0xFF00C8B3)
    fun teal(dark: Boolean): Color = if (dark) Color(0xFF00D2E0) else Color(0xFF00C3D0)
    fun cyan(dark: Boolean): Color = if (dark) Color(0xFF3CD3FE) else Color(0xFF00C0E8)
    fun blue(dark: Boolean): Color = if (dark) Color(0xFF0091FF) else Color(0xFF0088FF)
    fun indigo(dark: Boolean): Color = if (dark) Color(0xFF6D7CFF) else Color(0xFF6155F5)
    fun purple(dark: Boolean): Color = if (dark) Color(0xFFDB34F2) else Color(0xFFCB30E0)
    fun pink(dark: Boolean): Color = if (dark) Color(0xFFFF375F) else Color(0xFFFF2D55)
    fun brown(dark: Boolean): Color = if (dark) Color(0xFFB78A66) else Color(0xFFAC7F5E)
    fun gray(dark: Boolean): Color = if (dark) Color(0xFF98989D) else Color(0xFF8E8E93)

    /** Resolve a tint to one of the system colours above. */
    fun tint(tint: GlassTint, dark: Boolean): Color = when (tint) {
        GlassTint.Blue -> blue(dark)
        GlassTint.Indigo -> indigo(dark)
        GlassTint.Purple -> purple(dark)
        GlassTint.Pink -> pink(dark)
        GlassTint.Red -> red(dark)
        GlassTint.Orange -> orange(dark)
        GlassTint.Green -> green(dark)
        GlassTint.Mint -> mint(dark)
        GlassTint.Teal -> teal(dark)
        GlassTint.Cyan -> cyan(dark)
        GlassTint.Brown -> brown(dark)
        // Graphite resolves to gray, the only tint whose name differs from the hue function it
        // uses.
        GlassTint.Graphite -> gray(dark)
    }
}
