/*
 * Draws one subscription row for a reorderable list: a drag handle, the name with a subtitle, an
 * enable switch, a sync button, three more icon buttons, and a usage section below. The row keeps
 * no state of its own. It reads busyId to decide between the spinner and the sync button. Every
 * user action goes to a helper function, together with the shared state holders it needs, so that
 * the code observing those holders reacts. invoke must run inside the reorderable item scope it is
 * given, because the drag handle modifier comes from that scope.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.groups_add
import dev.rennelia.zedsecure.shared.resources.ic_delete
import dev.rennelia.zedsecure.shared.resources.ic_drag_handle
import dev.rennelia.zedsecure.shared.resources.ic_edit
import dev.rennelia.zedsecure.shared.resources.ic_qr_code_2
import dev.rennelia.zedsecure.shared.resources.ic_sync
import dev.rennelia.zedsecure.shared.resources.servers_count
import dev.rennelia.zedsecure.shared.resources.subs_reorder
import dev.rennelia.zedsecure.shared.resources.subs_update
import dev.rennelia.zedsecure.ui.platform.Platform

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Takes the subscription plus every shared holder through its constructor, so a fresh instance per
 * item is enough to render that item.
 */
internal class SubscriptionItemContent(
    private val subscription: Subscription,
    private val platform: Platform,
    private val reorderableItemScope: ReorderableCollectionItemScope,
    private val subs: State<List<Subscription>>,
    private val repository: ConfigRepository,
    private val coroutineScope: CoroutineScope,
    private val order: MutableState<List<Subscription>>,
    private val busyId: MutableState<String?>,
    private val qrTarget: MutableState<Pair<String, String>?>,
    private val renameTarget: MutableState<Subscription?>,
    private val deleteTarget: MutableState<Subscription?>,
) {
    @Composable
    operator fun invoke() {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_drag_handle),
                    contentDescription = stringResource(Res.string.subs_reorder),
                    modifier = with(reorderableItemScope) {
                        // draggableHandle is only available inside the reorderable scope, which is
                        // why the modifier is built within with(reorderableItemScope); when a drag
                        // ends, the subscription, repository, subs and order go to
                        // subscriptionReorderEnd.
                        Modifier.padding(end = 8.dp).size(20.dp).draggableHandle(
                            onDragStopped = remember(subs, subscription, repository) {
                                { subscriptionReorderEnd(subscription, repository, subs, order) }
                            },
                        )
                    },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Weight 1f gives this column all the width left over after the fixed-size handle,
                // switch and buttons, so long text is ellipsized rather than pushing the buttons
                // out of view.
                Column(Modifier.weight(1f)) {
                    Text(
                        subscription.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        when {
                            // A positive server count always wins. With serverCount 0 and an empty
                            // or whitespace-only url the groups_add text is shown, and with
                            // serverCount 0 and a non-blank url the url itself is shown.
                            subscription.serverCount > 0 -> stringResource(Res.string.servers_count, subscription.serverCount)
                            subscription.url.isBlank() -> stringResource(Res.string.groups_add)
                            else -> subscription.url
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The checked value comes only from subscription.enabled, so the switch changes
                // visibly only after a subscription with the new flag is passed back in.
                Switch(
                    checked = subscription.enabled,
                    onCheckedChange = remember(repository, subscription) {
                        { enabled -> subscriptionEnabledChanged(repository, subscription, enabled) }
                    },
                )
                // While busyId holds this subscription's id, the sync button is replaced by a
                // spinner, so no second sync can be started from this row.
                if (busyId.value == subscription.id) {
                    // The 40 dp box matches the IconButton size in Material 3, so the row keeps
                    // its width when the spinner and the button swap.
                    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp))
                    }
                } else {
                    IconButton(
                        onClick = remember(subscription, coroutineScope, repository) {
                            { subscriptionSyncAction(subscription, coroutineScope, busyId, repository) }
                        },
                        content = { Icon(painterResource(Res.drawable.ic_sync), stringResource(Res.string.subs_update)) },
                    )
                }
                // This button and the next two only hand the subscription to their own target
                // holder through a helper function; none of them calls the repository itself.
                IconButton(
                    onClick = remember(subscription) {
                        { subscriptionQrAction(subscription, qrTarget) }
                    },
                    content = { Icon(painterResource(Res.drawable.ic_qr_code_2), "QR") },
                )
                IconButton(
                    onClick = remember(subscription) {
                        { subscriptionRenameAction(subscription, renameTarget) }
                    },
                    content = { Icon(painterResource(Res.drawable.ic_edit), "Rename") },
                )
                IconButton(
                    onClick = remember(subscription) {
                        { subscriptionDeleteAction(subscription, deleteTarget) }
                    },
                    content = { Icon(painterResource(Res.drawable.ic_delete), "Delete") },
                )
            }
            // SubscriptionUsage sits under the row, and any url it raises is passed to the
            // platform through subscriptionUsagePlatformAction.
            SubscriptionUsage(
                subscription,
                remember(platform) {
                    { url -> subscriptionUsagePlatformAction(platform, url) }
                },
            )
        }
    }
}
