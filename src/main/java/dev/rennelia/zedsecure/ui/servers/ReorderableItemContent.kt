/*
 * Renders one row of a reorderable subscription list. An index selects the subscription, which is
 * wrapped in a drag-aware item keyed by its id. The row body is handed to SubscriptionItemContent
 * together with the shared states and services. The class keeps only these references, and all
 * mutable UI state lives in the states passed in.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/** Renders the subscription at a list index as a reorderable row keyed by its id. */
class ReorderableItemContent(private val items: List<Subscription>, private val reorderState: ReorderableLazyListState, private val platform: Platform, private val subs: State<List<Subscription>>, private val repository: ConfigRepository, private val scope: CoroutineScope, private val order: MutableState<List<Subscription>>, private val busyId: MutableState<String?>, private val qrTarget: MutableState<Pair<String, String>?>, private val renameTarget: MutableState<Subscription?>, private val deleteTarget: MutableState<Subscription?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is read by position, so it must hold at least index + 1 entries.
        val sub = items[index]
        // ReorderableItem has to run inside the LazyItemScope, which is why the call sits in this
        // with block.
        with(itemScope) {
            ReorderableItem(reorderState, key = sub.id) {
                SubscriptionItemContent(sub, platform, this, subs, repository, scope, order, busyId, qrTarget, renameTarget, deleteTarget)()
            }
        }
    }
}
