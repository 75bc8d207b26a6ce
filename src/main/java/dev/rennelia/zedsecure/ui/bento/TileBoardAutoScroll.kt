/*
 * Drives edge auto-scroll while a tile is dragged. Each frame it finds the dragged tile's vertical
 * centre in viewport coordinates and turns its closeness to the top or bottom edge into a scroll
 * step. After scrolling, it moves dragPos by the amount actually scrolled and calls followDrag, so
 * reordering keeps going. The loop shares dragKey, dragPos and boardTop with the gesture code, and
 * it ends once dragKey becomes null or the scope is cancelled.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Auto-scroll loop for dragging. While a tile is held near the top or bottom of the
 * visible viewport, this keeps scrolling the board and shifts [dragPos] by the
 * scrolled amount, so the dragged tile stays under the finger and reordering
 * follows without a new gesture event. Runs once per frame via [withFrameNanos].
 */
internal suspend fun tileBoardAutoScroll(
    scope: CoroutineScope,
    density: Density,
    viewportHeight: () -> Float,
    viewportTop: () -> Float,
    scroll: ScrollState,
    dragKey: MutableState<String?>,
    bottomInset: Dp,
    placedNow: () -> List<BentoPlaced>,
    boardTop: MutableFloatState,
    dragPos: MutableState<Offset>,
    colPx: Float,
    gapPx: Float,
    rowPx: Float,
    unitX: Float,
    unitY: Float,
    columns: Int,
    haptics: HapticFeedback,
    onReorder: (BentoTileLayout) -> Unit,
    layoutNow: () -> BentoTileLayout,
) {
    // Width of the edge band that triggers scrolling, in pixels.
    val threshold = with(density) { 96.dp.toPx() }
    // Largest scroll step per frame, in pixels, reached when the tile centre is at or past the
    // edge.
    val maxDelta = 28f
    val bottomPadPx = with(density) { bottomInset.toPx() }
    while (scope.isActive && dragKey.value != null) {
        // Suspends until the next frame, so the scroll speed follows the frame rate.
        withFrameNanos { }
        val key = dragKey.value ?: break
        // If the dragged tile is not yet placed, this frame is skipped and the loop tries again on
        // the next one.
        val tile = placedNow().firstOrNull { it.slot.key == key } ?: continue
        val vpH = viewportHeight()
        // dragPos is board-relative, so adding boardTop minus viewportTop moves it into viewport
        // coordinates before half the tile height is added.
        val dragCenterY = boardTop.floatValue - viewportTop() + dragPos.value.y +
            tileSizeOf(colPx, gapPx, rowPx, tile).height / 2f
        val delta = when {
            // For example, with a 96 px threshold and a centre at 48 px, delta is -(48/96)*28 =
            // -14.
            dragCenterY < threshold -> -((threshold - dragCenterY) / threshold).coerceIn(0f, 1f) * maxDelta
            // The bottom band is lifted by bottomPadPx so that inset content does not hide the
            // trigger zone.
            dragCenterY > vpH - bottomPadPx - threshold ->
                ((dragCenterY - (vpH - bottomPadPx - threshold)) / threshold).coerceIn(0f, 1f) * maxDelta
            else -> 0f
        }
        if (delta == 0f) continue
        val applied = scroll.scrollBy(delta)
        // applied is zero at a scroll limit, so no position shift or reorder check happens then.
        if (applied == 0f) continue
        dragPos.value = dragPos.value.copy(y = dragPos.value.y + applied)
        followDrag(
            dragKey = key, dragPos = dragPos, placed = placedNow(),
            colPx = colPx, gapPx = gapPx, rowPx = rowPx,
            unitX = unitX, unitY = unitY, columns = columns,
            layout = layoutNow(), onReorder = onReorder,
            haptics = haptics,
        )
    }
}
