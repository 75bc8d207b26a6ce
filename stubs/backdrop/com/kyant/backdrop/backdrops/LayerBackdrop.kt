/*
 * Stands in for com.kyant.backdrop.backdrops: a LayerBackdrop records what a node draws into a
 * graphics layer (with where that node sits), so surfaces elsewhere can draw it again behind
 * themselves; a combined backdrop draws two of them in turn.
 */
package com.kyant.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.kyant.backdrop.Backdrop

/** A backdrop recorded from the node that carries [layerBackdrop]. */
class LayerBackdrop internal constructor(internal val layer: GraphicsLayer) : Backdrop {
    /** Where the recorded node sits; null until it is placed. */
    internal var coordinates: LayoutCoordinates? = null

    private val recordings = mutableIntStateOf(0)
    override val version: Int get() = recordings.intValue

    /**
     * Tells the surfaces drawing this backdrop that its content was recorded anew. The count is
     * bumped without reading it, so the recording node itself is not asked to draw again.
     */
    internal fun recorded() {
        Snapshot.withoutReadObservation { recordings.intValue += 1 }
    }

    override fun DrawScope.drawBackdrop(coordinates: LayoutCoordinates) {
        val source = this@LayerBackdrop.coordinates ?: return
        if (!source.isAttached || !coordinates.isAttached) return
        val offset = coordinates.localPositionOf(source, androidx.compose.ui.geometry.Offset.Zero)
        translate(offset.x, offset.y) { drawLayer(layer) }
    }
}

/** A fresh backdrop with its own graphics layer. */
@Composable
fun rememberLayerBackdrop(): LayerBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { LayerBackdrop(layer) }
}

/** Draws [first], then [second] over it. */
@Composable
fun rememberCombinedBackdrop(first: Backdrop, second: Backdrop): Backdrop =
    remember(first, second) { CombinedBackdrop(first, second) }

private class CombinedBackdrop(private val first: Backdrop, private val second: Backdrop) : Backdrop {
    override val version: Int get() = first.version + second.version

    override fun DrawScope.drawBackdrop(coordinates: LayoutCoordinates) {
        with(first) { drawBackdrop(coordinates) }
        with(second) { drawBackdrop(coordinates) }
    }
}

/**
 * Records what this node draws into [backdrop] and draws it as usual. The node gets its own layer,
 * so it records again only when its own content changes, and the surfaces sampling it draw again.
 */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier =
    this
        .onGloballyPositioned { backdrop.coordinates = it }
        .graphicsLayer()
        .drawWithContent {
            backdrop.layer.record { this@drawWithContent.drawContent() }
            drawLayer(backdrop.layer)
            backdrop.recorded()
        }
