/*
 * The routing settings page: the routing mode, the geo files banner (with a download button when
 * the rules need geoip/geosite and a file is missing), warnings for country codes the geo files
 * lack, and the reorderable rules list. The list keeps the order being dragged in orderState and
 * stores it when the drag stops; every other edit goes straight to the settings through the rule
 * actions. Tapping a rule opens its editor (enable, target) or, for a locked rule, the unlock
 * question; deleting a rule that matches something asks first.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.data.assets.GeoCodeReader
import dev.rennelia.zedsecure.data.assets.usesGeoFiles
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RoutingMode
import dev.rennelia.zedsecure.domain.model.RulesetItem
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.nav_routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/** The routing page: mode, geo files and the rules. */
@Composable
fun RoutingPage(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    repository: ConfigRepository,
    contentPadding: PaddingValues,
    modifier: Modifier,
) {
    val rules = remember(settings) { RoutingMigration.effectiveRulesets(settings) }
    val orderState = remember { mutableStateOf(rules) }
    LaunchedEffect(rules) { orderState.value = rules }
    val unlocking = remember { mutableStateOf<RulesetItem?>(null) }
    val editing = remember { mutableStateOf<RulesetItem?>(null) }
    val deleting = remember { mutableStateOf<RulesetItem?>(null) }
    val profiles by repository.profiles.collectAsState()
    val serverTargets = remember(profiles) { profiles.map { it.id to it.name } }
    val groupTargets = remember { emptyList<Pair<String, String>>() }

    val geo = remember { GeoAssets.shared }
    val present = remember { mutableStateOf(geo.allPresent()) }
    val failed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val missing = remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(rules, present.value) {
        missing.value = withContext(Dispatchers.IO) { GeoCodeReader.readFor(geo.dir, rules)?.missingIn(rules).orEmpty() }
    }
    val scope = rememberCoroutineScope()

    val listState = rememberLazyListState()
    val reorder = rememberReorderableLazyListState(listState) { from, to ->
        val list = orderState.value.toMutableList()
        val i = list.indexOfFirst { it.id == from.key }
        val j = list.indexOfFirst { it.id == to.key }
        if (i >= 0 && j >= 0) {
            list.add(j, list.removeAt(i))
            orderState.value = list
        }
    }
    val order = orderState.value
    LazyColumn(modifier, state = listState, contentPadding = contentPadding) {
        item(key = "header") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingsHeader(title = stringResource(Res.string.nav_routing), art = SettingsArts.routing)
                SettingsGroup(title = "Routing mode") {
                    SettingsListRow("Routing mode", RoutingMode.entries.map { it to it.name }, settings.routingMode) { m ->
                        onUpdate { it.copy(routingMode = m) }
                    }
                    // The mode and ad blocking become the locked rules at the head of the list.
                    SettingsSwitchRow("Block ads", null, settings.blockAds) { on -> onUpdate { it.copy(blockAds = on) } }
                }
                if (settings.usesGeoFiles() && !present.value) {
                    GeoBanner(failed.value, busy.value) {
                        busy.value = true
                        scope.launch { geoFilesBannerRefresh(geo, settings, present, failed, busy) }
                    }
                }
                missing.value.forEach { code ->
                    Text(
                        "The geo files have no \"$code\": rules using it match nothing.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                }
                Text("Rules", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
            }
        }
        items(order.size, key = ItemsIndexedKeyLambda({ _, r -> r.id }, order), contentType = ItemsIndexedContentTypeLambda(order)) { index ->
            val rule = order[index]
            ReorderableItem(reorder, key = rule.id) { isDragging ->
                RuleItemContent(rule, index, groupTargets, settings, onUpdate, orderState, serverTargets, unlocking, editing, deleting)(this, isDragging)
            }
        }
    }

    editing.value?.let { shown ->
        // The editor reads the stored rule, so the switch and the target follow each change.
        val rule = rules.firstOrNull { it.id == shown.id } ?: shown
        val targets = BuiltInTargets.map { it to it } + serverTargets.map { (id, name) -> RulesetItem.profileTag(id) to name } + groupTargets
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = { TextButton(onClick = { editing.value = null }) { Text("Done") } },
            title = { Text(rule.name.ifEmpty { rule.id }) },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Enabled", Modifier.weight(1f))
                        Switch(rule.enabled, SetRuleEnabledAction(rule, settings, onUpdate), Modifier.testTag("rule-enabled"))
                    }
                    val change = RuleTargetChange(rule, settings, onUpdate)
                    targets.forEach { (tag, name) ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { change(tag) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(rule.outboundTag == tag, onClick = { change(tag) })
                            Text(name)
                        }
                    }
                }
            },
        )
    }
    unlocking.value?.let { rule ->
        AlertDialog(
            onDismissRequest = { unlocking.value = null },
            confirmButton = {
                TextButton(onClick = {
                    mutateSettings(settings, onUpdate) { items -> items.map { if (it.id == rule.id) it.copy(locked = false) else it } }
                    unlocking.value = null
                }) { Text("Unlock") }
            },
            dismissButton = { TextButton(onClick = { unlocking.value = null }) { Text("Cancel") } },
            title = { Text("Locked rule") },
            text = { Text("Locked rules stay as they are. The mode and ad-blocking rules come and go with their switches above; unlock a rule to edit it.") },
        )
    }
    deleting.value?.let { rule ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    mutateSettings(settings, onUpdate) { items -> items.filterNot { it.id == rule.id } }
                    deleting.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
            title = { Text("Delete rule?") },
            text = { Text(rule.name.ifEmpty { (rule.domain + rule.ip).joinToString(", ") }) },
        )
    }
}

/** The banner shown while the rules need geo files that are not there. */
@Composable
private fun GeoBanner(failed: Boolean, busy: Boolean, onDownload: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(20.dp)).background(cs.errorContainer).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Geo files missing", style = MaterialTheme.typography.titleSmall, color = cs.onErrorContainer)
        Text(
            if (failed) "The download failed. Check the connection and try again."
            else "Rules that use geosite or geoip stay off until geoip.dat and geosite.dat are downloaded.",
            style = MaterialTheme.typography.bodySmall,
            color = cs.onErrorContainer,
        )
        Button(onClick = onDownload, enabled = !busy) { Text(if (busy) "Downloading…" else "Download geo files") }
    }
}
