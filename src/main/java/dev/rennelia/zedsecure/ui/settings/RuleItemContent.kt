/*
 * Builds one entry of a reorderable rule list: a padded RuleRow that shows the rule's target and
 * gets its handlers. The entry's position is checked against the list held in orderState. Its
 * outbound tag is resolved to a name through serverTargets, then groupTargets. Each handler object
 * is built inside remember with the values it captures, then handed to RuleRow or to the drag
 * handle from the item scope.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RulesetItem
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Content of one entry in the reorderable rule list: a horizontally padded
 * [RuleRow] whose handlers update the routing settings and dialog state.
 */
internal class RuleItemContent(
    private val rule: RulesetItem,
    private val index: Int,
    private val groupTargets: List<Pair<String, String>>,
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    private val orderState: MutableState<List<RulesetItem>>,
    private val serverTargets: List<Pair<String, String>>,
    private val unlockingState: MutableState<RulesetItem?>,
    private val editingState: MutableState<RulesetItem?>,
    private val deletingState: MutableState<RulesetItem?>,
) {
    @Composable
    operator fun invoke(
        scope: ReorderableCollectionItemScope,
        selected: Boolean,
    ) {
        Box(modifier = Modifier.padding(horizontal = 20.dp)) {
                val list = orderState.value
                // Position is measured against the current list in orderState, so in a one-item
                // list the entry is both first and last.
                val isFirst = index == 0
                val isLast = index == list.lastIndex
                // Profile rules show the server name, others show the group name.
                val outboundTag = rule.outboundTag
                // profileIdOf returns null for tags it does not read as profile tags, which skips
                // the server lookup.
                val profileId = RulesetItem.profileIdOf(outboundTag)
                val profileName = profileId?.let { id -> serverTargets.firstOrNull { it.first == id }?.second }
                // Example: a profile tag whose id is absent from serverTargets falls back to
                // matching the whole tag in groupTargets, and if neither matches, displayTarget is
                // null.
                val displayTarget = profileName ?: groupTargets.firstOrNull { it.first == outboundTag }?.second

                // Handlers are remembered so they keep their identity across recompositions.
                val dragHandle = remember(settings, onUpdate) { ResetOrderAction(settings, orderState, onUpdate) }
                val handleModifier = with(scope) {
                    // draggableHandle is a member of the reorderable item scope, so the modifier
                    // must be built inside with(scope).
                    Modifier.draggableHandle(onDragStopped = dragHandle)
                }
                val updateTarget = remember(settings, onUpdate, rule) { RuleTargetChange(rule, settings, onUpdate) }
                val unlock = remember(rule) { RuleTapAction(rule, unlockingState, editingState) }
                val requestDelete = remember(settings, onUpdate, rule) { DeleteRuleAction(rule, settings, deletingState, onUpdate) }
                // The move handlers are keyed on index, so a rule that changes position gets new
                // handlers built with its new index.
                val moveUp = remember(settings, onUpdate, index) { MoveUpAction(index, settings, onUpdate) }
                val moveDown = remember(settings, onUpdate, index) { MoveDownAction(index, settings, onUpdate) }
                RuleRow(
                    rule = rule,
                    isFirst = isFirst,
                    isLast = isLast,
                    displayTarget = displayTarget,
                    dragHandleModifier = handleModifier,
                    onTargetChange = updateTarget,
                    onUnlock = unlock,
                    onDelete = requestDelete,
                    onMoveUp = moveUp,
                    onMoveDown = moveDown,
                )
            }
    }
}
