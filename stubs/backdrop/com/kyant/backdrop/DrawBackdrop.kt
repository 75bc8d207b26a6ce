/*
 * Stands in for com.kyant.backdrop.drawBackdrop: a surface that draws the content behind it
 * (blurred with the desktop's blur render effect), clipped to its shape, then its own surface
 * colour, its content, a lit rim and a front layer, over a soft shadow.
 */
package com.kyant.backdrop

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.Shadow
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws [backdrop] behind this node inside [shape] with the [effects], then [onDrawSurface], the
 * content, the [highlight] rim and [onDrawFront]; [shadow] falls outside the shape. When
 * [exportedBackdrop] is given, the backdrop and surface drawn here are recorded into it, so other
 * surfaces can sample this one.
 */
fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit,
    highlight: (() -> Highlight?)? = { Highlight() },
    shadow: (() -> Shadow?)? = { Shadow() },
    exportedBackdrop: LayerBackdrop? = null,
    onDrawBackdrop: DrawScope.(drawBackdrop: DrawScope.() -> Unit) -> Unit = { it() },
    onDrawSurface: (DrawScope.() -> Unit)? = null,
    onDrawFront: (DrawScope.() -> Unit)? = null,
): Modifier = composed {
    val effectLayer = rememberGraphicsLayer()
    val place = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val s = shadow?.invoke()
    val outlineShape = shape()
    this
        .then(
            if (s != null && s.color.alpha > 0f) {
                Modifier.shadow(s.radius / 2, outlineShape, clip = false, ambientColor = s.color, spotColor = s.color)
            } else Modifier,
        )
        .onGloballyPositioned {
            place[0] = it
            exportedBackdrop?.coordinates = it
        }
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Reading the count draws this surface again whenever the content behind is recorded.
            backdrop.version
            val coordinates = place[0]
            val outline = outlineShape.createOutline(size, layoutDirection, this)
            val clip = Path().apply { addOutline(outline) }
            val scope = BackdropEffectScope(this).apply(effects)
            effectLayer.renderEffect = if (scope.blurRadius > 0f) {
                BlurEffect(scope.blurRadius, scope.blurRadius, TileMode.Clamp)
            } else null
            effectLayer.colorFilter = if (scope.vibrant) {
                ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(1.5f) })
            } else null
            effectLayer.record {
                if (coordinates != null) onDrawBackdrop { with(backdrop) { drawBackdrop(coordinates) } }
            }
            val drawBehind: DrawScope.() -> Unit = {
                clipPath(clip) {
                    drawLayer(effectLayer)
                    onDrawSurface?.invoke(this)
                }
            }
            drawBehind()
            if (exportedBackdrop != null) {
                exportedBackdrop.layer.record { drawBehind() }
                exportedBackdrop.recorded()
            }
            drawContent()
            highlight?.invoke()?.let { drawRim(outline, it) }
            onDrawFront?.invoke(this)
        }
}

/** A rim lit from the highlight's angle: bright on the lit side, faint opposite. */
private fun DrawScope.drawRim(outline: Outline, h: Highlight) {
    val rad = Math.toRadians(h.angle.toDouble())
    val dx = (cos(rad) * size.width / 2).toFloat()
    val dy = (sin(rad) * size.height / 2).toFloat()
    val center = Offset(size.width / 2, size.height / 2)
    val lit = Color.White.copy(alpha = 0.55f * h.alpha)
    val brush = Brush.linearGradient(
        0f to lit,
        0.5f to lit.copy(alpha = 0.08f * h.alpha),
        1f to lit.copy(alpha = 0.3f * h.alpha),
        start = center - Offset(dx, dy),
        end = center + Offset(dx, dy),
    )
    drawOutline(outline, brush, style = Stroke(h.width.toPx()))
}
