/*
 * Turns touches on the tab pill into tab selection. Each gesture gets 180 ms to end as a tap,
 * which selects the tab under the lift point; otherwise it becomes a hold that streams the
 * finger's x into holdX while holding is true, then selects the tab under the release point. holdX
 * and holding are shared Compose state for drawing the lens. The callback is read from selectState
 * at call time, so a newer lambda is used without rebuilding the handler.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.rennelia.zedsecure.ui.navigation.TopDestination

/**
 * Pointer behaviour for the glass tab pill: TAP (quick down→up → select)
 * or HOLD (press held past the tap window → liquid-lens slide; release → select where it sits).
 * A cancelled gesture during the tap window does nothing.
 */
internal class TabPillPointerHandler(
    private val tabs: List<TopDestination>,
    private val haptics: HapticFeedback,
    private val selectState: State<(TopDestination) -> Unit>,
    private val padPx: Float,
    private val tabPx: Float,
    private val rtl: Boolean,
    private val holdX: MutableFloatState,
    private val holding: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a gesture start even when a child already consumed
            // the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var cancelled = false
            // Null means timeout or cancellation, and the flag tells them apart: a lift at 100 ms
            // yields the up change, while still pressing at 300 ms yields null with cancelled
            // false.
            val tapUp = withTimeoutOrNull(180L) {
                waitForUpOrCancellation().also { if (it == null) cancelled = true }
            }
            if (cancelled) {
                return@awaitEachGesture
            }
            if (tapUp != null) {
                tapUp.consume()
                selectState.value(
                    tabs[indexAt(padPx, tabPx, tabs, rtl, tapUp.position.x)],
                )
                return@awaitEachGesture
            }
            // Held past the tap window. Go liquid-lens; keep tracking until the finger lifts.
            holdX.floatValue = down.position.x
            holding.value = true
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the first finger is tracked; if its change leaves the event, the loop
                    // ends without selecting.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        selectState.value(
                            tabs[indexAt(padPx, tabPx, tabs, rtl, change.position.x)],
                        )
                        break
                    }
                    holdX.floatValue = change.position.x
                    change.consume()
                }
            } finally {
                // finally also runs when the gesture coroutine is cancelled, so holding never
                // stays true after the hold.
                holding.value = false
            }
        }
    }
}
