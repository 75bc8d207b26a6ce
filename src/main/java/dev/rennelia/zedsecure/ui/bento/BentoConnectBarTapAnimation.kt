/*
 * Plays the tap nudge: the thumb tweens over 140 ms from its current position to nudge, then
 * springs back to rest.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.animateTap(nudge: Float, rest: Float, position: MutableFloatState) {
    animate(position.floatValue, nudge, animationSpec = tween(140)) { v, _ -> position.floatValue = v }
    // animate suspends until done, so the spring starts only after the tween has set position to
    // nudge.
    animate(position.floatValue, rest, animationSpec = spring(0.45f, 400f)) { v, _ -> position.floatValue = v }
}
