/*
 * Turns a press-and-hold on one bento tile into a drag that can reorder the grid. The tile's
 * current placement comes from placedNow, and the live drag offset and the dragged key go into
 * shared mutable state that other code can read. Every move is passed to followDrag for reordering,
 * and layoutNow is committed once the gesture ends.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * Long-press drag for a single tile, as a named [PointerInputEventHandler].
 *
 * Each gesture waits for a press. If the pointer is still held when the 160 ms hold window ends, the
 * tile is picked up: every drag change moves it and feeds [followDrag] until the pointer lifts, and the
 * drop then commits the layout.
 */
internal class TileDragHandler(
  private val haptics: HapticFeedback,
  private val tile: BentoPlaced,
  private val onCommit: (BentoTileLayout) -> Unit,
  private val placedNow: State<List<BentoPlaced>>,
  private val unitX: Float,
  private val unitY: Float,
  private val dragPos: MutableState<Offset>,
  private val dragKey: MutableState<String?>,
  private val rtl: Boolean,
  private val gapPx: Float,
  private val columns: Int,
  private val onReorder: (BentoTileLayout) -> Unit,
  private val colPx: Float,
  private val rowPx: Float,
  private val layoutNow: State<BentoTileLayout>,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    awaitEachGesture {
      // Unconsumed is not required, so a press that a child of the tile has already consumed still
      // starts the hold timer.
      val down = awaitFirstDown(requireUnconsumed = false)
      var travelled = Offset.Zero
      // Non-null when the press ended or moved past touch slop before the hold window ran out.
      val held = withTimeoutOrNull(160L) {
        do {
          val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
          if (change != null) travelled += change.positionChange()
        } while (change != null && change.pressed && travelled.getDistance() <= viewConfiguration.touchSlop)
        true
      }
      if (held != null) return@awaitEachGesture
      // Looks up the placement by key in the latest list, because the captured tile may be stale
      // after earlier reorders.
      val me = placedNow.value.find { it.slot.key == tile.slot.key } ?: return@awaitEachGesture
      haptics.performHapticFeedback(HapticFeedbackType.LongPress)
      dragPos.value = originOf(unitX, unitY, me)
      dragKey.value = tile.slot.key
      try {
        drag(down.id) { change ->
          val amount = change.positionChange()
          change.consume()
          // In RTL the x delta is negated, so a 10 px move to the right lowers dragPos.x by 10.
          dragPos.value = dragPos.value + Offset(if (rtl) -amount.x else amount.x, amount.y)
          followDrag(
            dragKey = tile.slot.key, dragPos = dragPos, placed = placedNow.value,
            colPx = colPx, gapPx = gapPx, rowPx = rowPx, unitX = unitX, unitY = unitY, columns = columns,
            layout = layoutNow.value, onReorder = onReorder, haptics = haptics,
          )
        }
      } finally {
        // Runs even when the drag is cancelled or the coroutine ends, so the key is always cleared
        // and the layout committed.
        dragKey.value = null
        onCommit(layoutNow.value)
      }
    }
  }
}
