/*
 * Draws and drives an animated hero card whose centerpiece is a "door" shape that morphs between
 * two rounded polygons. The card body measures its space and hands the constraints scope, with
 * every state and callback, to the content composable. A group of small accessors reads and writes
 * caller-owned Compose state for the door: step, start and end polygons, morph progress, press,
 * squash and colors. Drawing reads those holders each frame, so the polygons and progress must be
 * set before a draw to take effect. A fade transform swaps content when it changes.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.toPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState

    // Hero card body: fills the card and lays out its content with the available constraints.
    @Composable
    private fun PixelHeroCardBody(
        live: Boolean,
        showConnectionInfo: Boolean,
        details: Boolean,
        state: ConnectionState,
        ui: ConnectionUiState,
        clock: State<Float>,
        animate: Boolean,
        celebrate: Int,
        onTap: () -> Unit,
        onLongPress: () -> Unit,
        compact: Boolean,
        rise: FiniteAnimationSpec<Float>,
        searching: Boolean,
        cs: ColorScheme,
        onStatusTap: () -> Unit,
        inkDelegate: State<Color>,
        subDelegate: State<Color>,
        info: NetworkInfo,
        onOpenInfo: (Boolean) -> Unit,
        onCloseInfo: () -> Unit,
        onRefreshPing: () -> Unit,
        onRefreshPlace: () -> Unit,
        onRefreshAll: () -> Unit,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Arguments are positional, so their order must match the callee's parameter list.
            // Swapping a same-typed pair such as onTap and onLongPress, or inkDelegate and
            // subDelegate, still compiles but swaps behaviour. The trailing this is the
            // BoxWithConstraintsScope carrying the measured size.
            PixelHeroCardContent(
                live, showConnectionInfo, details, state, ui, clock, animate, celebrate, onTap, onLongPress,
                compact, rise, searching, cs, onStatusTap, inkDelegate, subDelegate, info, onOpenInfo,
                onCloseInfo, onRefreshPing, onRefreshPlace, onRefreshAll, this,
            )
        }
    }

    /**
     * Reading these holders inside composition or a draw lambda subscribes that reader, so a write
     * through a setter triggers recomposition or a redraw. Only setPixelDoorStep is visible
     * outside this file.
     */
    private fun pixelDoorStep(stepDelegate: MutableIntState): Int = stepDelegate.intValue
    internal fun setPixelDoorStep(stepDelegate: MutableIntState, value: Int) { stepDelegate.intValue = value }
    private fun pixelDoorFrom(fromDelegate: MutableState<RoundedPolygon>): RoundedPolygon = fromDelegate.value
    private fun setPixelDoorFrom(fromDelegate: MutableState<RoundedPolygon>, polygon: RoundedPolygon) { fromDelegate.value = polygon }
    private fun pixelDoorTo(toDelegate: MutableState<RoundedPolygon>): RoundedPolygon = toDelegate.value
    private fun setPixelDoorTo(toDelegate: MutableState<RoundedPolygon>, polygon: RoundedPolygon) { toDelegate.value = polygon }
    private fun pixelDoorProgress(progressDelegate: MutableFloatState): Float = progressDelegate.floatValue
    private fun setPixelDoorProgress(progressDelegate: MutableFloatState, value: Float) { progressDelegate.floatValue = value }
    private fun pixelDoorPressed(pressedDelegate: State<Boolean>): Boolean = pressedDelegate.value
    private fun pixelDoorSquashValue(squashDelegate: State<Float>): Float = squashDelegate.value
    private fun pixelDoorStartColor(startDelegate: State<Color>): Color = startDelegate.value
    private fun pixelDoorEndColor(endDelegate: State<Color>): Color = endDelegate.value

    /**
     * One value drives both axes, so the door scales uniformly about the layer's transform origin;
     * 0.9 shrinks it by 10 percent.
     */
    private fun applyPixelDoorSquash(squashDelegate: State<Float>, layer: GraphicsLayerScope) {
        layer.scaleX = pixelDoorSquashValue(squashDelegate)
        layer.scaleY = pixelDoorSquashValue(squashDelegate)
    }

    /**
     * The label becomes the text accessibility services announce for the door.
     */
    private fun pixelDoorActionSemantics(actionLabel: String, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = actionLabel
    }

    private fun DrawScope.pixelDoorDrawMorph(
        work: Path,
        morph: Morph,
        searching: Boolean,
        animate: Boolean,
        clock: State<Float>,
        live: Boolean,
        progressDelegate: MutableFloatState,
        startDelegate: State<Color>,
        endDelegate: State<Color>,
    ) {
        // Rewinding clears the old shape but keeps the Path's storage, so one Path is reused every
        // frame instead of allocating a new one.
        work.rewind()
        // Progress 0 gives the start polygon and 1 the end polygon; clamping stops an overshooting
        // animation value from producing a shape beyond either end.
        morph.toPath(pixelDoorProgress(progressDelegate).coerceIn(0f, 1f), work)
        // Scale the unit-sized morph to the canvas, then center it.
        work.transform(Matrix().apply { scale(size.width, size.height) })
        // Scaling alone can leave the shape off-center; for example, bounds centered at (60, 40)
        // on a 100 by 100 canvas are shifted by (-10, 10).
        work.translate(center - work.bounds.center)
        // While searching the gradient sweeps around the door.
        val rotation = when {
            // Spin the sweep fast while searching.
            searching && animate -> clock.value * 150f
            // Slow rotation while live.
            live && animate -> clock.value * 9f
            else -> 0f
        }
        // With clock at 2, the searching angle is 300 degrees while the live angle is only 18
        // degrees.
        val brush = if (searching) {
            // The start color is repeated last so the sweep wraps around 360 degrees with no hard
            // seam.
            Brush.sweepGradient(listOf(pixelDoorStartColor(startDelegate), pixelDoorEndColor(endDelegate), pixelDoorStartColor(startDelegate)), center)
        } else {
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            Brush.linearGradient(listOf(pixelDoorStartColor(startDelegate), pixelDoorEndColor(endDelegate)), Offset.Zero, Offset(size.width, size.height))
        }
        // The rotation applies to the path and the brush together, so the door shape itself turns,
        // not only its gradient.
        withTransform({ rotate(rotation, center) }) {
            drawPath(work, brush)
        }
    }

    /**
     * Both fades run at once; the outgoing content is gone after 200 ms while the incoming content
     * finishes at 260 ms.
     */
    private fun AnimatedContentTransitionScope<*>.pixelDoorTransition(): ContentTransform =
        (fadeIn(tween(260)) togetherWith fadeOut(tween(200)))
