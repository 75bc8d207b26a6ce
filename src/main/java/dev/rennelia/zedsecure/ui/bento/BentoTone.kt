package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A colour pair for a tile surface: [container] is the fill/background, [content] is the
 * foreground drawn on top of it.
 */
@Immutable
data class BentoTone(val container: Color, val content: Color)
