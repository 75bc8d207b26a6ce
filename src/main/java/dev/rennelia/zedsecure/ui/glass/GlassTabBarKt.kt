/*
 * Small helpers for the glass tab bar: some draw on the backdrop (a surface fill, a white tint,
 * enlarged content), some set layer alpha and scale, and some build the semantics block and offset
 * lambdas that modifiers consume. Both scale-up helpers use a factor of 1.2, one on the canvas
 * around its center and one on the graphics layer around the hold point. The offset lambdas keep
 * the left and lift values they were built with and ignore the Density they receive, so they must
 * be rebuilt when those values change.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.effects.lens
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import kotlin.math.roundToInt

/** Fills the backdrop with the surface color. */
private fun DrawScope.drawSurfaceBackdrop(surface: Color) =
    drawRect(surface)

/** Applies the platter alpha to the layer. */
private fun GraphicsLayerScope.applyPlatterAlphaLayer(platterAlpha: State<Float>) = run {
    alpha = tabPillPlatterAlpha(platterAlpha)
}

/** Expose every tab as a selectable, clickable semantic node for assistive tech. */
private fun tabSelectableSemantics(
    on: Boolean,
    label: String,
    onSelect: (TopDestination) -> Unit,
    dest: TopDestination,
): SemanticsPropertyReceiver.() -> Unit = {
    role = Role.Tab
    selected = on
    contentDescription = label
    onClick { onSelect(dest); true }
}

/** Offsets by left horizontally and lifts upward by lift. */
private fun applyTabOffset(valueLeft: Float, valueLift: Float): (Density) -> IntOffset =
    {
        IntOffset(
            valueLeft.roundToInt(),
            -valueLift.roundToInt(),
        )
    }

/** Applies the lens effect to the backdrop. */
private fun BackdropEffectScope.lensBackdrop() {
    val refractPx = 12.dp.toPx()
    // Both dp values become pixels through the scope's density, so the lens keeps the same visual
    // size across screens.
    lens(refractPx, 24.dp.toPx(), chromaticAberration = true)
}

/** Draws the content scaled up around the center. */
private fun DrawScope.scaledDrawing(drawIt: DrawScope.() -> Unit) {
    val nx = 1.2f
    val ny = 1.2f
    val context = drawContext
    // The size is captured before the transform so it can be put back after drawIt, whatever that
    // block does to it.
    val oldSize = context.size

    // scale uniformly
    context.canvas.save()
    try {
        // Pivoting at the center spreads the growth evenly, e.g. a 100 px wide area becomes 120 px
        // and spills 10 px past each edge.
        context.transform.scale(scaleX = nx, scaleY = ny, pivot = center)

        drawIt()
    } finally {
        // Running in finally keeps save and restore paired even if drawIt throws, so later drawing
        // is not left scaled.
        context.canvas.restore()
        context.size = oldSize
    }
}

/** A faint white wash as fill, weaker in dark mode. */
private fun DrawScope.tabBackdropTint(colors: GlassColors) =
    drawRect(Color.White.copy(alpha = if (colors.dark) 0.05f else 0.14f))

/** Offsets by the negated left horizontally and by lift vertically. */
private fun applyRtlOffset(valueLeft: Float, valueLift: Float): (Density) -> IntOffset =
    {
        IntOffset(
            (-valueLeft).roundToInt(),
            valueLift.roundToInt(),
        )
    }

/**
 * Scales the layer up around the hold position, taken as a fraction of the width
 * and kept within the layer.
 */
private fun GraphicsLayerScope.scaleAndAlignGraphicsLayer(widthPx: Float, holdX: MutableFloatState) {
    val nx = 1.2f
    val ny = 1.2f
    scaleX = nx
    scaleY = ny

    // Example: with widthPx 200, a hold of 150 gives 0.75, while a hold of 250 gives 1.25 and is
    // clamped to 1, so the origin never leaves the layer.
    val holdXFraction = (tabPillHoldX(holdX) / widthPx).coerceIn(0f, 1f)
    // A vertical origin of 0.5 makes the layer grow equally above and below.
    transformOrigin = TransformOrigin(holdXFraction, 0.5f)
}
