/*
 * Private helpers for the glass home screen: a composable that shows the hero timer, small readers
 * of animation State values, and DrawScope routines for a skeleton shimmer, a bottom hairline and
 * a filled speed graph. The draw routines read their inputs when drawing and keep no state between
 * calls.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState

/** Live uptime shown in the hero (home timer). */
@Composable
private fun BoxWithConstraintsScope.HeroTimer(on: Boolean, prefs: GlassPrefs, timer: String, ui: ConnectionUiState) {
    // The digits appear only when both flags are true; otherwise nothing is emitted.
    if (on && prefs.homeTimer) {
        HeroDigits(timer, ui, maxHeight)
    }
}

/** Applies the spin animation's angle as a Z rotation. */
private fun spinLayer(layer: GraphicsLayerScope, spin: State<Float>) {
    layer.rotationZ = spin.value
}

private fun pingColorOf(color: State<Color>) = color.value

/** Shimmer band for the [Skeleton] loading placeholder. */
private fun DrawScope.drawSkeletonShimmer(shift: State<Float>?, c: GlassColors) {
    // A null shift acts as 0, so the band's centre sits on the left edge.
    val p = shift?.value ?: 0f
    val x = p * size.width
    // The gradient spans twice the width, centred at x; at p = 0.5 the lighter middle stop lands
    // mid-width.
    drawRect(brush = Brush.horizontalGradient(
        colorStops = *arrayOf(0f to c.fill2, 0.5f to c.fill, 1f to c.fill2),
        startX = x - size.width, endX = x + size.width,
    ))
}

/** Hairline along the bottom edge, inset on both sides. */
private fun DrawScope.drawHairline(color: Color) {
    // Half a dp, but never under one pixel: at density 1.5, 0.75px becomes 1px.
    val stroke = 0.5.dp.toPx().coerceAtLeast(1f)
    val x0 = 16.dp.toPx()
    drawRect(
        color = color,
        topLeft = Offset(x0, size.height - stroke),
        size = Size(size.width - x0 * 2, stroke),
    )
}

private fun DrawScope.drawSpeedCurve(history: List<Float>, color: Color) {
    val max = history.maxOrNull() ?: 0f
    // A floor of 1 prevents division by zero and keeps samples below 1 from filling the height.
    val peak = maxOf(max, 1f)
    // Fewer than 2 samples: draw a flat baseline instead of no graph.
    val n = if (history.size >= 2) history.size else 12
    val top = 6.dp.toPx()
    val usable = size.height - top
    val line = Path()
    for (i in 0 until n) {
        // Samples map into 0.04 to 0.96 of the usable height; sample 5 with peak 10 gives 0.5 ×
        // 0.92 + 0.04 = 0.50.
        val v = if (history.size >= 2) (history[i] / peak).coerceIn(0f, 1f) * 0.92f + 0.04f
                else 0.04f
        val x = size.width * i / maxOf(n - 1, 1)
        // y is flipped so larger values sit higher, below the 6dp top inset.
        val y = top + usable - v * usable
        if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
    }
    val area = Path()
    // Closing down to both bottom corners turns the curve into a fillable area.
    area.addPath(line); area.lineTo(size.width, size.height); area.lineTo(0f, size.height); area.close()
    // The fill is drawn before the stroke, so the line stays on top.
    drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.30f), color.copy(alpha = 0f))))
    drawPath(line, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}
