/*
 * Turns horizontal drags into an offset from the thumb's base position, negating the delta in
 * right-to-left layouts. On release it either animates the thumb to the opposite end and then
 * calls onToggle, or springs back to zero offset. Every update and animation runs as a coroutine
 * in the given scope on one shared Animatable.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Horizontal drag of the thumb, resolving on/off at 30%/70% of travel. */
private class GlassSlideDragHandler(
    private val base: Float,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val on: Boolean,
    private val travel: Float,
    private val scope: CoroutineScope,
    private val onToggle: () -> Unit,
    private val rtl: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onHorizontalDrag = { change, amt ->
                change.consume()
                val dx = if (rtl) -amt else amt
                // Keeps the thumb within [0, travel] measured from its resting position.
                scope.launch { drag.snapTo((drag.value + dx).coerceIn(-base, travel - base)) }
            },
            onDragEnd = {
                val px = base + drag.value
                val flip = if (on) px < travel * 0.3f else px > travel * 0.7f
                scope.launch {
                    // Example: off, base 0, travel 100, released at px 75, which exceeds 70, so
                    // the thumb animates to offset 100 before onToggle runs.
                    if (flip) {
                        drag.animateTo(
                            (if (on) 0f else travel) - base,
                            spring(stiffness = 1500f),
                        )
                        onToggle()
                    } else {
                        drag.animateTo(0f, spring(0.6f, 400f))
                    }
                }
            },
            onDragCancel = {
                scope.launch {
                    // A cancelled drag never toggles; it only eases the offset back to zero.
                    drag.animateTo(0f)
                }
            },
        )
    }
}
