/*
 * The subscriptions manager. SubscriptionsPanel owns the states its rows take (the drag order, the
 * subscription being synced, and the QR, rename and delete targets) and shows the actions to add a
 * subscription and update them all, the reorderable rows, and the dialogs the rows open. After
 * "update all" it calls onProbe, which the servers screen's sheet uses to start the auto test.
 * The Subscriptions tab shows the panel as framed cards; SubscriptionsSheet hosts it in a bottom
 * sheet over the servers screen with plain rows.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SubscriptionAutoUpdate
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_cancel
import dev.rennelia.zedsecure.shared.resources.copied
import dev.rennelia.zedsecure.shared.resources.groups_add
import dev.rennelia.zedsecure.shared.resources.subs_title
import dev.rennelia.zedsecure.shared.resources.subs_update
import dev.rennelia.zedsecure.shared.resources.subs_updated
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * The subscriptions list with its actions. [onProbe] runs after "update all"; [inSheet] draws
 * plain rows for the bottom sheet instead of the tab's framed cards.
 */
@Composable
fun SubscriptionsPanel(
    repository: ConfigRepository,
    onProbe: () -> Unit,
    inSheet: Boolean,
    modifier: Modifier = Modifier,
) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val subs = repository.subscriptions.collectAsState()
    // The order shown while dragging; one state (the rows keep it) that follows the stored list.
    val order = remember { mutableStateOf(subs.value) }
    LaunchedEffect(subs.value) { order.value = subs.value }
    val busyId = remember { mutableStateOf<String?>(null) }
    val updatingAll = remember { mutableStateOf(false) }
    val qrTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val renameTarget = remember { mutableStateOf<Subscription?>(null) }
    val deleteTarget = remember { mutableStateOf<Subscription?>(null) }
    val adding = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        order.value = order.value.toMutableList().apply { add(to.index, removeAt(from.index)) }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilledTonalButton({ adding.value = true }) { Text(stringResource(Res.string.groups_add)) }
            if (updatingAll.value) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            else OutlinedButton(
                onClick = {
                    updatingAll.value = true
                    scope.launch {
                        val n = repository.updateAllSubscriptions()
                        updatingAll.value = false
                        toastRes(scope, platform, Res.string.subs_updated, n)
                        onProbe()
                    }
                },
                enabled = subs.value.isNotEmpty(),
            ) { Text(stringResource(Res.string.subs_update)) }
        }
        // The list is bounded so it can also sit inside a scrolling page.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 2000.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(if (inSheet) 0.dp else 8.dp),
        ) {
            val rows = order.value
            if (inSheet) {
                val row = ReorderableItemContent(rows, reorderState, platform, subs, repository, scope, order,
                    busyId, qrTarget, renameTarget, deleteTarget)
                items(rows.size, key = { rows[it].id }) { index -> row(this, index) }
            } else {
                items(rows.size, key = { rows[it].id }) { index ->
                    val sub = rows[index]
                    ReorderableItem(reorderState, key = sub.id) { dragging ->
                        SubscriptionRow(sub, platform, subs, repository, scope, order, busyId, qrTarget,
                            renameTarget, deleteTarget)(this, dragging)
                    }
                }
            }
        }
    }

    if (adding.value) TextDialog(stringResource(Res.string.groups_add), listOf("Name" to "", "URL" to ""),
        onDismiss = { adding.value = false }) { (name, url) ->
        adding.value = false
        val sub = repository.addSubscription(name.trim(), url.trim())
        busyId.value = sub.id
        importSubscription(scope, repository, sub, platform, onImported = {}, busyId = busyId)
    }
    qrTarget.value?.let { (name, url) ->
        QrDialog(name, url, onCopy = {
            platform.copyToClipboard(url)
            scope.launch { platform.toast(getString(Res.string.copied)) }
        }) { qrTarget.value = null }
    }
    renameTarget.value?.let { sub ->
        TextDialog("Rename", listOf("Name" to sub.name), onDismiss = { renameTarget.value = null }) { (name) ->
            renameTarget.value = null
            repository.renameSubscription(sub.id, name.trim())
        }
    }
    deleteTarget.value?.let { sub ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton({ deleteTarget.value = null; repository.deleteSubscription(sub.id) }) { Text("Delete") }
            },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text(stringResource(Res.string.action_cancel)) } },
            text = { Text("Delete ${sub.name} and its servers?") },
        )
    }
}

/** The subscriptions panel in a bottom sheet; after "update all" it runs the auto test when on. */
@Composable
fun SubscriptionsSheet(repository: ConfigRepository, settings: AppSettings, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(horizontal = 16.dp)) {
            Text(stringResource(Res.string.subs_title), Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            SubscriptionsPanel(
                repository,
                onProbe = { SubscriptionAutoUpdate.startTest(repository, SubscriptionAutoUpdate.afterUpdateOf(settings)) },
                inSheet = true,
            )
        }
    }
}
