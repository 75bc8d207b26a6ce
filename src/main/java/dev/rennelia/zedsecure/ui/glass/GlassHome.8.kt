/*
 * Draws loading placeholders for glass-styled screens: a rounded bar filled with the theme surface
 * color, optionally overlaid by a gradient highlight that slides across it, plus a modifier that
 * paints a thin top line. The sweep offset comes from an infinite transition and is read only
 * inside drawBehind, so each frame redraws without recomposing.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Placeholder bar; when animated, a highlight sweeps across it from left to right.
@Composable
private fun Skeleton(animate: Boolean, width: Dp = 96.dp) {
    val c = Glass.colors
    // Null when not animating, so no transition runs for static bars.
    val shift: State<Float>? = if (animate) {
        rememberInfiniteTransition(label = "glass-skeleton").animateFloat(
            initialValue = -1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
            label = "glass-skeleton-x"
        )
    } else {
        null
    }
    Box(
        Modifier
            .width(width)
            .height(14.dp)
            .clip(RoundedCornerShape(6.dp))
            .drawBehind {
                drawRect(c.surface)
                // Static bars stop here after the plain surface fill.
                val s = shift?.value ?: return@drawBehind
                // The gradient is one bar wide: at s = -1 it spans -width..0 (hidden), at 0 it
                // covers the bar, at 1 it spans width..2·width; the clip hides the overflow.
                val x = size.width * s
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, c.highlight, Color.Transparent),
                        startX = x,
                        endX = x + size.width
                    )
                )
            }
    )
}

// Draws a thin line of the given color along the top edge.
private fun Modifier.hairline(color: Color): Modifier = this.drawBehind {
    // Converting 1dp to pixels keeps the line's thickness constant across screen densities.
    val w = 1.dp.toPx()
    drawRect(color, size = Size(size.width, w))
}
