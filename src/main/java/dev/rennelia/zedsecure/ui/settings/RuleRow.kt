/*
 * Draws one routing rule in the reorderable list: a drag handle, its name and what it matches, its target
 * (a menu of the built-in outbounds), a lock mark for locked rules, and move and delete buttons.
 * The row holds no rule state: every action leaves through its callback, and tapping the row
 * goes to onUnlock, which unlocks a locked rule or opens the editor of any other.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.RulesetItem
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_move_earlier
import dev.rennelia.zedsecure.shared.resources.bento_move_later
import dev.rennelia.zedsecure.shared.resources.ic_delete
import dev.rennelia.zedsecure.shared.resources.ic_drag_handle
import dev.rennelia.zedsecure.shared.resources.ic_keyboard_arrow_down
import dev.rennelia.zedsecure.shared.resources.ic_lock
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** The outbound tags every rule can point at, besides servers and groups. */
internal val BuiltInTargets = listOf(RulesetItem.PROXY, RulesetItem.DIRECT, RulesetItem.BLOCK)

/**
 * One rule row. [displayTarget] is the server or group name the rule's tag resolves to, or null
 * to show the tag itself. A disabled rule is drawn faded.
 */
@Composable
internal fun RuleRow(
    rule: RulesetItem,
    isFirst: Boolean,
    isLast: Boolean,
    displayTarget: String?,
    dragHandleModifier: Modifier,
    onTargetChange: (String) -> Unit,
    onUnlock: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(18.dp))
            .background(cs.surfaceContainer).clickable(onClick = onUnlock).testTag("rule-${rule.id}")
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(painterResource(Res.drawable.ic_drag_handle), null, dragHandleModifier.size(40.dp).padding(8.dp), tint = cs.onSurfaceVariant)
        Column(Modifier.weight(1f).alpha(if (rule.enabled) 1f else 0.45f)) {
            Text(rule.name.ifEmpty { rule.id }, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                (rule.domain + rule.ip).joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (rule.locked) Icon(painterResource(Res.drawable.ic_lock), null, Modifier.size(14.dp), tint = cs.primary)
                Box {
                    Text(
                        "→ " + (displayTarget ?: rule.outboundTag),
                        style = MaterialTheme.typography.labelLarge,
                        color = cs.primary,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !rule.locked) { menu = true }.padding(horizontal = 6.dp, vertical = 4.dp),
                    )
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        BuiltInTargets.forEach { tag ->
                            DropdownMenuItem(text = { Text(tag) }, onClick = { menu = false; onTargetChange(tag) })
                        }
                    }
                }
            }
        }
        IconButton(onClick = onMoveUp, enabled = !isFirst && !rule.locked) {
            Icon(painterResource(Res.drawable.ic_keyboard_arrow_down), stringResource(Res.string.bento_move_earlier), Modifier.graphicsLayer { rotationZ = 180f })
        }
        IconButton(onClick = onMoveDown, enabled = !isLast && !rule.locked) {
            Icon(painterResource(Res.drawable.ic_keyboard_arrow_down), stringResource(Res.string.bento_move_later))
        }
        IconButton(onClick = onDelete, enabled = !rule.locked) {
            Icon(painterResource(Res.drawable.ic_delete), "Delete", tint = if (rule.locked) cs.onSurface.copy(alpha = 0.38f) else cs.error)
        }
    }
}
