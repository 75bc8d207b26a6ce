/*
 * Handles one press on the connect control: presses are ignored while Disconnecting, a non-busy
 * state needs a hold until the fill completes, and a busy state toggles on a plain tap.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import dev.rennelia.zedsecure.domain.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.bentoConnectHoldGesture(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    current: State<ConnectionState>,
    toggle: State<() -> Unit>,
    fill: Animatable<Float, AnimationVector1D>,
) {
    awaitFirstDown(requireUnconsumed = false)
    if (current.value == ConnectionState.Disconnecting) return
    if (!current.value.busy) {
        val run = scope.launch { bentoConnectHoldRun(fill, haptics, toggle) }
        waitForUpOrCancellation()
        // Still active means the finger lifted before the fill finished, so the toggle never ran.
        if (run.isActive) {
            run.cancel()
            scope.launch { bentoConnectHoldFillAnimation(fill) }
        } else {
            // The run finished and already toggled, so the full fill is cleared instantly.
            scope.launch { bentoConnectHoldFillSnap(fill) }
        }
    } else {
        val up = waitForUpOrCancellation()
        // Null means the press was cancelled rather than released, so nothing toggles.
        if (up != null) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            toggle.value.invoke()
        }
    }
}
