/*
 * Watches one pointer during a long-press hold. Movement accumulates in the caller-owned travelled
 * ref, so distance carries over between calls, and the function returns false on lift or on slop
 * exceed.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref

/**
 * The long-press *hold* phase. Returns false as soon as the touch lifts or moves
 * further than ViewConfiguration.touchSlop; while the touch stays still it keeps
 * waiting, so the caller's timeout decides when the hold has lasted long enough.
 */
internal suspend fun AwaitPointerEventScope.tileBoardHold(
    travelled: Ref.ObjectRef<Offset>,
    down: PointerInputChange,
): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        // An event that no longer carries the original pointer counts as a failed hold.
        val mine = event.changes.firstOrNull { it.id == down.id } ?: return false
        if (!mine.pressed) return false
        // positionChange is the movement since the previous event, so summing it gives the total
        // drift from the down point.
        travelled.element += mine.positionChange()
        if (travelled.element.getDistance() > viewConfiguration.touchSlop) return false
    }
}
