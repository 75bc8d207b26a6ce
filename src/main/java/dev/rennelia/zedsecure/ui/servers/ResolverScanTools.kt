/*
 * Renders two buttons that fill a resolver list and hands the resulting newline-separated text
 * back through onResolvers instead of holding the list itself. The Scan path sets a local flag
 * that shows a bottom sheet. That sheet hosts DnsScannerPage in pick mode, and its onDone callback
 * returns the selection and clears the flag. The Local path runs as a coroutine that reads the
 * platform's DNS servers and merges them into the caller's current text.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.dnsscan_local
import dev.rennelia.zedsecure.shared.resources.dnsscan_local_added
import dev.rennelia.zedsecure.shared.resources.dnsscan_local_none
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.settings.DnsScannerPage
import dev.rennelia.zedsecure.ui.settings.ScanPick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * The two ways to fill the Resolvers list, side by side under the field:
 *  • Scan — shown only when the platform has a DNS scanner; opens it in pick mode and replaces
 *    the list with the picked resolvers.
 *  • Local — appends the device's own DNS servers, de-duplicated, so existing entries are kept.
 */
@Composable
fun ResolverScanTools(
    repository: ConfigRepository?,
    domain: String,
    recordType: String,
    current: String,
    profile: () -> VpnProfile?,
    onResolvers: (String) -> Unit,
) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // The only local state: true keeps the sheet composed, and it is cleared by dismissal or by
    // onDone, so the sheet closes after every pick, even an empty one.
    var scanning by remember { mutableStateOf(false) }
    // Re-evaluated on each composition from the platform; when dnsScanner is null the Scan button
    // is not shown and only Local takes the full row.
    val canScan = platform.dnsScanner != null

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (canScan) {
            FilledTonalButton(
                onClick = { scanning = true },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) { Text("Scan resolvers") }
        }
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The lookup runs on Dispatchers.Default so it does not block the UI thread;
                    // the merge and toasts then continue on the scope's dispatcher.
                    val local = withContext(Dispatchers.Default) { platform.systemDnsServers() }
                    if (local.isNotEmpty()) {
                        val merged = (current.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() } + local)
                            .distinct()
                            .joinToString("\n")
                        onResolvers(merged)
                        // The count is local.size, so servers already in the list are still
                        // counted as added.
                        platform.toast(getString(Res.string.dnsscan_local_added, local.size))
                    } else {
                        // Nothing is passed to onResolvers here, so the field keeps its text.
                        platform.toast(getString(Res.string.dnsscan_local_none))
                    }
                }
            },
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        ) { Text(stringResource(Res.string.dnsscan_local)) }
    }

    if (scanning) {
        ModalBottomSheet(
            onDismissRequest = { scanning = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            DnsScannerPage(
                contentPadding = PaddingValues(bottom = 24.dp),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.94f),
                repository = repository,
                pick = ScanPick(
                    domain = domain.trim(),
                    recordType = recordType,
                    profile = profile(),
                    onApply = { sel ->
                        if (sel.isNotEmpty()) onResolvers(sel.joinToString("\n"))
                        scanning = false
                    },
                ),
            )
        }
    }
}
