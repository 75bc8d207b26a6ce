/*
 * Stands in for com.kyant.backdrop.highlight.Highlight: the lit rim a glass surface draws round its
 * shape.
 */
package com.kyant.backdrop.highlight

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A rim of [width] at [alpha], brightest where light falls from [angle] degrees. */
@Immutable
data class Highlight(val width: Dp = 1.dp, val alpha: Float = 1f, val angle: Float = 45f)
