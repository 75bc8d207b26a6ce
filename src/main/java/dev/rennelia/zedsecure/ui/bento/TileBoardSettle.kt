/*
 * Sets a tile's on-screen offset. A dragged tile mirrors dragPos frame by frame, and any other
 * tile springs to its grid target.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Positions a tile. While it is being dragged, it snaps to the finger position;
 * otherwise it springs to its target cell.
 */
internal suspend fun tileBoardSettle(
    dragged: Boolean,
    position: Animatable<IntOffset, AnimationVector2D>,
    targetInt: IntOffset,
    dragPos: MutableState<Offset>,
) {
    if (dragged) {
        // This collection never ends by itself and keeps snapping until the calling coroutine is
        // cancelled.
        snapshotFlow { dragPos.value }.collect { p ->
            position.snapTo(IntOffset(p.x.roundToInt(), p.y.roundToInt()))
        }
    } else {
        position.animateTo(targetInt, spring(dampingRatio = 0.8f, stiffness = 400f))
    }
}
