/*
 * Moves the horizontal offset and the vertical dragY offset by one drag delta, scaled down by
 * their current distance from zero.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot

private suspend fun Animatable<Float, AnimationVector1D>.dragByOffset(
    dragY: Animatable<Float, AnimationVector1D>,
    drag: Offset,
) {
    // The further the chip is already pulled, the less each new drag moves it.
    val dist = hypot(value.toDouble(), dragY.value.toDouble()).toFloat()
    // At distance 0 pull is 1, and at 240 it is 0.5, so a 10 px drag then moves 5 px.
    val pull = 1f / (1f + dist / 240f)
    snapTo(value + drag.x * pull)
    // Both axes use the pull computed before x snapped, so the drag direction is kept.
    dragY.snapTo(dragY.value + drag.y * pull)
}
