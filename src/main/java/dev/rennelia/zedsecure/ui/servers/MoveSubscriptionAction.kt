/*
 * Commits a finished drag by comparing the drag-reordered list with the stored list, then moving
 * the dragged subscription onto whichever stored item holds its new index.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription

internal class MoveSubscriptionAction(
    private val sub: Subscription,
    private val repository: ConfigRepository,
    private val subs: State<List<Subscription>>,
    private val order: MutableState<List<Subscription>>,
) : () -> Unit {
    override fun invoke() {
        val current = subs.value
        val moved = order.value
        // For example, with stored [A,B,C] and reordered [B,C,A], dragging A gives index 2, so A
        // moves to C. A result of -1 makes getOrNull return null and skips the move.
        val now = moved.indexOfFirst { it.id == sub.id }
        // The subscription currently stored at the dragged item's new position
        val above = current.getOrNull(now)
        if (above != null && above.id != sub.id) repository.moveSubscription(sub.id, above.id)
    }
}
