/*
 * Clears the drag offset instantly, without animating, so the thumb rests at base.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps the drag offset back to rest. */
private suspend fun resetDrag(drag: Animatable<Float, AnimationVector1D>) {
    drag.snapTo(0f)
}
