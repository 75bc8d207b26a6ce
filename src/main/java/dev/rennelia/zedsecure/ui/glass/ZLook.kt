package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// Colours and intensities that describe one glass surface.
@Immutable
internal data class ZLook(
    val a: Color,
    val b: Color,
    val hi: Float,
    val lo: Float,
    val shade: Float,
    val spec: Float,
    val rim: Color,
    val shadow: Color,
    val caust: Float,
    val shine: Float,
    val glowA: Color,
    val glowB: Color,
    val glowC: Color,
    val glow: Float,
)
