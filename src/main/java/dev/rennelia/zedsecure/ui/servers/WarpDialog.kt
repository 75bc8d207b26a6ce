/*
 * Shows a confirm dialog that registers a WARP config in a coroutine and hands the result back to
 * the caller. Two pieces of remembered state, busy and error, drive the whole UI. While busy is
 * set, both buttons are disabled and outside dismissal is ignored. A set error relabels the
 * confirm button and shows the failure text. On success the config is turned into a share link for
 * onRegistered, but onDismiss is not called, so hiding the dialog is left to the caller.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.data.net.WarpMasque
import dev.rennelia.zedsecure.domain.config.ShareLink
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_cancel
import dev.rennelia.zedsecure.shared.resources.action_retry
import dev.rennelia.zedsecure.shared.resources.warp_add_action
import dev.rennelia.zedsecure.shared.resources.warp_add_body
import dev.rennelia.zedsecure.shared.resources.warp_add_terms
import dev.rennelia.zedsecure.shared.resources.warp_add_title
import dev.rennelia.zedsecure.shared.resources.warp_failed
import dev.rennelia.zedsecure.shared.resources.warp_registering

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

// "Add Cloudflare WARP" — one-tap WarpMasque.register() (proxied through our own
// SOCKS port when we're connected); the resulting config is handed to the parent
// as a share link.
@Composable
fun WarpDialog(onDismiss: () -> Unit, onRegistered: (String) -> Unit) {
    // This scope is cancelled when the dialog leaves composition, so a registration still running
    // at that point is dropped along with its state updates.
    val scope = rememberCoroutineScope()
    // Both buttons and onDismissRequest check this flag, so only one registration runs at a time
    // and the dialog cannot be closed mid-request.
    var busy by remember { mutableStateOf(false) }
    // Null means no failed attempt; each new attempt clears it before starting.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // Gives null unless the status is Connected; for example, when
                        // disconnected, the port is discarded even if activeSocksPort holds a
                        // number.
                        val port = VpnManager.activeSocksPort.takeIf { VpnManager.status.value.state == ConnectionState.Connected }
                        // runCatching routes any thrown exception to onFailure, so busy is reset
                        // on both paths; the message falls back to toString when the exception has
                        // none.
                        runCatching { WarpMasque.register(port) }
                            .onSuccess { busy = false; onRegistered(ShareLink.build(it)) }
                            .onFailure { busy = false; error = it.message ?: it.toString() }
                    }
                },
            ) { Text(stringResource(if (error == null) Res.string.warp_add_action else Res.string.action_retry)) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text(stringResource(Res.string.warp_add_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(Res.string.warp_add_body))
                Text(stringResource(Res.string.warp_add_terms), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // At most one of the spinner and the error line shows at a time, because starting
                // an attempt clears error and a failure clears busy.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        Text(stringResource(Res.string.warp_registering))
                    }
                }
                // The warp_failed string is formatted with the failure message as its argument.
                error?.let { Text(stringResource(Res.string.warp_failed, it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
