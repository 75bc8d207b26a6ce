/*
 * Stands in for com.kyant.backdrop.shadow.Shadow: the soft shadow under a glass surface.
 */
package com.kyant.backdrop.shadow

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** A shadow of [radius] blur, moved by [offset], in [color]. */
@Immutable
data class Shadow(
    val radius: Dp = 24.dp,
    val offset: DpOffset = DpOffset(0.dp, 4.dp),
    val color: Color = Color.Black.copy(alpha = 0.1f),
)
