/*
 * Springs the hold-to-connect fill back to empty with a stiff spring when a press ends early.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun bentoConnectHoldFillAnimation(
    fill: Animatable<Float, AnimationVector1D>,
) {
    fill.animateTo(0f, spring(stiffness = 1500f))
}
