/*
 * Ends a thumb drag by checking whether the released position passed the threshold, then sends the
 * thumb to the opposite end with haptics and a toggle, or back to rest.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.onDragEnd(
    velocity: Float,
    engaged: Boolean,
    haptics: HapticFeedback,
    rest: Float,
    onToggle: () -> Unit,
    dragging: MutableState<Boolean>,
    position: MutableFloatState,
    scope: CoroutineScope,
    settle: MutableState<Job?>,
) {
    dragging.value = false
    // The thumb toggles once it has been dragged past 72% of the track towards the opposite side
    val crossed = if (engaged) position.floatValue < 1f - 0.72f else position.floatValue > 0.72f
    if (crossed) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // rest is this side's end, so 1f - rest is the other end: a rest of 0 gives 1.
        settleTo(scope, settle, position, 1f - rest)
        onToggle()
    } else {
        settleTo(scope, settle, position, rest)
    }
}
