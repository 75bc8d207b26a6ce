/*
 * Supplies the per-index content for a lazy grid of server profiles. Each call looks up the
 * profile at that index, wraps it in a ReorderableItem tied to the shared reorder state, and
 * renders ServersItemCard with the same settings and mutable selection and order state for every
 * cell. The grid's item lambda invokes it with its item scope and the index.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

/** Item content for the reorderable servers grid, keyed by profile id. */
internal class ServersGridItem(
    private val items: List<VpnProfile>,
    private val reorderState: ReorderableLazyGridState,
    private val entranceStart: Long,
    private val springIn: Boolean,
    private val twoColumns: Boolean,
    private val needle: String,
    private val repository: ConfigRepository,
    private val selecting: MutableState<Boolean>,
    private val order: MutableState<List<VpnProfile>>,
    private val card: ServerRowCallbacks,
    private val visibleOrder: List<VpnProfile>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Assumes the grid's item count equals items.size, since a larger index fails here.
        val item = items[index]
        // Keying by profile id lets drag state follow the profile rather than its position as
        // items move.
        scope.ReorderableItem(reorderState, key = item.id) {
            ServersItemCard(
                index = index,
                entranceStart = entranceStart,
                springIn = springIn,
                twoColumns = twoColumns,
                needle = needle,
                repository = repository,
                selecting = selecting,
                order = order,
                card = card,
                item = item,
                visibleOrder = visibleOrder,
            )
        }
    }
}
