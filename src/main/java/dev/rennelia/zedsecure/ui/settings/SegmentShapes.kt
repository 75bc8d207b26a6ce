/*
 * Builds four graphics-layer blocks once, each setting a clip shape. at() hands out one of them by
 * a row's position in a stack, so a list can pass the result straight to each row's layer.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

// Corner shapes for a stack of rows — outer corners at the ends of the stack,
// inner corners between neighbouring rows.
internal class SegmentShapes(outer: Dp, inner: Dp) {
    val single = block(RoundedCornerShape(outer))
    val first = block(RoundedCornerShape(outer, outer, inner, inner))
    val middle = block(RoundedCornerShape(inner))
    val last = block(RoundedCornerShape(inner, inner, outer, outer))

    /**
     * Turning on clip makes the layer trim its content to the shape. Without it the shape would
     * not cut the row's corners.
     */
    private fun block(shape: Shape): GraphicsLayerScope.() -> Unit = {
        this.shape = shape
        clip = true
    }

    /**
     * Count 3 gives first, middle and last for indexes 0, 1 and 2. Count 1 is tested first,
     * because index 0 would otherwise pick first.
     */
    fun at(index: Int, count: Int): GraphicsLayerScope.() -> Unit = when {
        count == 1 -> single
        index == 0 -> first
        index == count - 1 -> last
        else -> middle
    }
}
