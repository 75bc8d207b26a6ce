/*
 * Shows the selected navigation tabs as a vertical list that the user can reorder by dragging a
 * handle or through accessibility actions, and from which removable tabs can be deleted. The
 * composable keeps a local copy of the order and changes it live during a drag, moving the row by
 * one slot each time the drag travels more than half a row height. It hands the finished list to
 * onReorder when the drag ends or is cancelled. Accessibility moves skip the drag state and report
 * each one-slot move at once. Removal only calls onRemove, and the new upstream list replaces the
 * local order through the LaunchedEffect once no drag is active.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_move_earlier
import dev.rennelia.zedsecure.shared.resources.bento_move_later
import dev.rennelia.zedsecure.shared.resources.ic_drag_handle
import dev.rennelia.zedsecure.shared.resources.ic_remove
import dev.rennelia.zedsecure.shared.resources.navbar_fixed
import dev.rennelia.zedsecure.shared.resources.navbar_remove
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Drag-to-reorder list of the selected tabs.
 *
 * The dragged row is lifted with a small scale animation; removable tabs
 * get a remove button.
 */
@Composable
private fun TabList(
    tabs: List<NavTab>,
    onReorder: (List<NavTab>) -> Unit,
    onRemove: (NavTab) -> Unit,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val rowHeight = 64.dp
    // Turns the fixed 64.dp row height into pixels so drag distance can be converted into a slot
    // count; rows must keep exactly this height or the shift math drifts from what is on screen.
    val rowHeightPx = with(density) { rowHeight.toPx() }

    // Local, live order while dragging; the committed list is pushed up on release.
    var order by remember { mutableStateOf(tabs) }
    // Holds the tab whose handle is being dragged, or null when idle; it picks which row is
    // lifted, translated and raised in z-order, and it blocks the upstream sync.
    var dragging by remember { mutableStateOf<NavTab?>(null) }
    // Raw drag accumulation in px.
    var dragOffset by remember { mutableFloatStateOf(0f) }

    // Keep local order in sync when the upstream list changes (e.g. a remove).
    LaunchedEffect(tabs) {
        // While a drag is active the upstream list is ignored so it cannot overwrite the order
        // being built; a change skipped here is not reapplied later, because the effect only
        // reruns when tabs changes again.
        if (dragging == null) order = tabs
    }

    // The semantics action closures may run after the recomposition that built them, so they read
    // the latest order through this state instead of a captured list.
    val currentList by rememberUpdatedState(order)
    val moveEarlier = stringResource(Res.string.bento_move_earlier)
    val moveLater = stringResource(Res.string.bento_move_later)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows come from the local order rather than tabs, so a drag rearranges the screen before
        // anything is committed.
        order.forEachIndexed { index, tab ->
            key(tab) {
                // The enclosing key(tab) keeps each row's remembered animation and pointerInput
                // attached to its tab when rows move, so the active drag gesture survives its own
                // reorder.
                val destination = TopDestination.of(tab)
                val isDragging = dragging == tab
                // The lifted row springs to 1.03 scale, for example a 300px-wide row grows to
                // about 309px; a damping ratio of 0.6 lets it overshoot slightly before settling.
                val elevation by animateFloatAsState(
                    targetValue = if (isDragging) 1.03f else 1f,
                    animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
                    label = "tab-lift",
                )
                Row(
                    modifier =
                        Modifier
                            .zIndex(if (isDragging) 1f else 0f)
                            .graphicsLayer {
                                // Only the dragged row is offset, and only by the drag left over
                                // after whole slots have been folded into the order, so it stays
                                // under the finger while the other rows snap to their new places.
                                translationY = if (isDragging) dragOffset else 0f
                                scaleX = elevation
                                scaleY = elevation
                            }
                            .fillMaxWidth()
                            .height(rowHeight)
                            .padding(horizontal = 8.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (isDragging) {
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else {
                                    // Idle rows use a fully transparent color, so only the dragged
                                    // row shows a background.
                                    MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0f)
                                },
                            ).semantics {
                                // Accessibility actions that move the tab one slot up or down.
                                val move = { delta: Int ->
                                    val list = currentList
                                    val from = list.indexOf(tab)
                                    val to = from + delta
                                    if (from >= 0 && to in list.indices) {
                                        // add(to, removeAt(from)) moves a single element: moving C
                                        // earlier in [A, B, C] gives from 2 and to 1, which
                                        // removes C and inserts it at 1, giving [A, C, B].
                                        val next = list.toMutableList().apply { add(to, removeAt(from)) }
                                        order = next
                                        // Unlike a drag, each accessibility move is committed
                                        // upstream at once; returning true reports success, while
                                        // an out-of-range move returns false and changes nothing.
                                        onReorder(next)
                                        true
                                    } else {
                                        false
                                    }
                                }
                                customActions =
                                    buildList {
                                        // The offered actions depend on the rendered index, so the
                                        // first row has no move-earlier and the last has no
                                        // move-later; move still rechecks the bounds against
                                        // currentList.
                                        if (index > 0) add(CustomAccessibilityAction(moveEarlier) { move(-1) })
                                        if (index < currentList.lastIndex) {
                                            add(CustomAccessibilityAction(moveLater) { move(1) })
                                        }
                                    }
                            }.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Drag handle.
                    Icon(
                        painter = painterResource(Res.drawable.ic_drag_handle),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(40.dp)
                                .pointerInput(tab) {
                                    // Keyed on tab, so the gesture detector restarts only if the
                                    // row's tab changes and not on every reorder; the handlers
                                    // read order and dragOffset as state, so they always see
                                    // current values.
                                    detectDragGestures(
                                        onDragStart = {
                                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                            dragging = tab
                                            dragOffset = 0f
                                        },
                                        onDragEnd = {
                                            dragging = null
                                            dragOffset = 0f
                                            onReorder(order)
                                        },
                                        onDragCancel = {
                                            dragging = null
                                            dragOffset = 0f
                                            onReorder(order)
                                        },
                                        onDrag = { change, drag ->
                                            change.consume()
                                            dragOffset += drag.y
                                            val current = order
                                            val from = current.indexOf(tab)
                                            val shift = (dragOffset / rowHeightPx).roundToInt()
                                            if (from < 0 || shift == 0) return@detectDragGestures
                                            val to = (from + shift).coerceIn(0, current.lastIndex)
                                            if (to != from) {
                                                // A slot change needs a drag of more than half a
                                                // row, since the shift is rounded: with 128px rows,
                                                // a 70px downward drag gives shift 1 and moves the
                                                // row down one slot; the target is clamped to the
                                                // list, so dragging past either end moves it no
                                                // further.
                                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                val next = current.toMutableList().apply { add(to, removeAt(from)) }
                                                order = next
                                                // Subtracts the distance of the slots just moved so
                                                // the offset is measured from the new slot:
                                                // continuing the example, 70 − 128 = −58px, which
                                                // keeps the row drawn under the finger.
                                                dragOffset -= (to - from) * rowHeightPx
                                            }
                                        },
                                    )
                                }.padding(8.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    // Icon tile.
                    Box(
                        modifier =
                            Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(destination.icon),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }

                    // weight(1f) gives the label column the space left after the fixed 40dp tiles,
                    // which pushes the remove button to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(destination.labelRes), style = MaterialTheme.typography.bodyLargeEmphasized)
                        // NavTabs.canRemove controls both this fixed caption and the remove button
                        // below, so each tab shows exactly one of them.
                        if (!NavTabs.canRemove(tab)) {
                            Text(
                                stringResource(Res.string.navbar_fixed),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    // Remove button.
                    if (NavTabs.canRemove(tab)) {
                        // The remove label includes the tab's own label and serves as both the
                        // click label and the icon's content description, so screen readers name
                        // the tab being removed.
                        val removeAction = stringResource(Res.string.navbar_remove, stringResource(destination.labelRes))
                        Box(
                            modifier =
                                Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(MaterialTheme.colorScheme.errorContainer)
                                    .clickable(
                                        role = Role.Button,
                                        onClickLabel = removeAction,
                                        onClick = { onRemove(tab) },
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_remove),
                                contentDescription = removeAction,
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onErrorContainer,
                            )
                        }
                    }
                }
            }
        }
    }
}
