/*
 * Empties the hold fill at once, with no animation, after a completed hold.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun bentoConnectHoldFillSnap(fill: Animatable<Float, AnimationVector1D>) {
    fill.snapTo(0f)
}
