/*
 * Runs one full hold: restart the fill at zero, fill it linearly over 650 ms, then give a
 * long-press buzz and call the toggle.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal suspend fun bentoConnectHoldRun(
    fill: Animatable<Float, AnimationVector1D>,
    haptics: HapticFeedback,
    toggle: State<() -> Unit>,
) {
    fill.snapTo(0f)
    fill.animateTo(1f, tween(650, easing = LinearEasing))
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // Reached only if the fill was not cancelled first, and reads toggle.value now to use the
    // latest callback.
    toggle.value.invoke()
}
