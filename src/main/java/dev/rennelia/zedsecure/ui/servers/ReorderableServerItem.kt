/*
 * Builds the composable body of one row in a reorderable server list. The row is a box with an
 * entrance animation, full height in the two-column layout and a tour target on the first card. It
 * gets a long-press drag handle only when reordering is allowed. The drag does not save anything
 * as it moves; when it stops, the ids in orderState are passed to repository.reorder.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * One reorderable server row.
 */
internal class ReorderableServerItem(
    private val position: Int,
    private val entranceStart: Long,
    private val springIn: Boolean,
    private val twoColumns: Boolean,
    private val needle: String,
    private val repository: ConfigRepository,
    private val selecting: MutableState<Boolean>,
    private val orderState: MutableState<List<VpnProfile>>,
    private val card: @Composable (VpnProfile, Int, Int) -> Unit,
    private val profile: VpnProfile,
    private val visibleOrder: List<VpnProfile>,
) {
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, it: Boolean) {
        val item = scope
        // Modifiers apply in order: the entrance animation uses position and entranceStart,
        // fillMaxHeight applies only with twoColumns, and only position 0 gets the "server-card"
        // tour target.
        val itemModifier = Modifier
            .springEntrance(position, entranceStart, springIn)
            .then(if (twoColumns) Modifier.fillMaxHeight() else Modifier)
            .then(if (position == 0) Modifier.tourTarget("server-card") else Modifier)
        // Dragging is only enabled outside selection mode and while no search is active.
        val dragHandle =
            if (!selecting.value && needle.isEmpty()) {
                // Persist the new order when the drop settles.
                val persistOrder: () -> Unit =
                    remember(repository) { { repository.reorder(orderState.value.map { p -> p.id }) } }
                // The remembered lambda reads orderState.value only when it is called, so it saves
                // the order as it is at drop time. longPressDraggableHandle needs the item scope
                // as its receiver, which is why it sits inside with(item).
                with(item) {
                    Modifier.longPressDraggableHandle(onDragStopped = persistOrder)
                }
            } else {
                // With a plain Modifier there is no handle, so rows cannot be dragged while
                // selecting or searching.
                Modifier
            }
        Box(
            modifier = itemModifier.then(dragHandle),
            contentAlignment = Alignment.TopStart,
        ) {
            // The card gets its own position and the visible list size, for example position 2 of
            // 5 rows.
            card(profile, position, visibleOrder.size)
        }
    }
}
