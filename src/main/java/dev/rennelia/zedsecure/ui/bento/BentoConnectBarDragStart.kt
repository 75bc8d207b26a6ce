/*
 * Starts a thumb drag by cancelling any running settle animation, so it stops writing position,
 * then marks the thumb as dragging.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.onDragStart(
    offset: Offset,
    settle: MutableState<Job?>,
    dragging: MutableState<Boolean>,
) {
    settle.value?.cancel()
    dragging.value = true
}
