/*
 * Springs the horizontal drag offset back to zero, suspending until the spring ends or another
 * animation cancels it.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

private suspend fun Animatable<Float, AnimationVector1D>.settleDragX(spring: SpringSpec<Float>) {
    animateTo(0f, spring)
}
