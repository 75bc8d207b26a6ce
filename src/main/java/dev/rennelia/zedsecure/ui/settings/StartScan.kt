/*
 * Prepares and launches a scan from the current form, then reports failures as toasts. It may
 * first probe root access, then builds the request off the main thread from the form, earlier
 * results and found entries. A successful request clears the in-memory and saved checkpoints
 * before launching.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.scan.FoundEntry
import dev.rennelia.zedsecure.scan.ResolverResult
import dev.rennelia.zedsecure.scan.ScanCheckpoint
import dev.rennelia.zedsecure.scan.ScanRequest
import dev.rennelia.zedsecure.scan.ScanState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.dnsscan_custom_empty
import dev.rennelia.zedsecure.shared.resources.dnsscan_geo_missing
import dev.rennelia.zedsecure.ui.platform.Platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.getString

internal suspend fun startScan(
    wantRoot: Boolean,
    platform: Platform,
    repository: ConfigRepository?,
    rootOk: androidx.compose.runtime.MutableState<Boolean?>,
    checkpoint: androidx.compose.runtime.MutableState<ScanCheckpoint?>,
    form: androidx.compose.runtime.MutableState<ScanForm>,
    state: androidx.compose.runtime.State<ScanState>,
    found: androidx.compose.runtime.MutableState<List<FoundEntry>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    launch: (ScanRequest, List<ResolverResult>) -> Unit
) {
    // Probes only while root status is still unknown (null) and a root scanner exists, so repeated
    // starts reuse the earlier answer.
    if (wantRoot && rootOk.value == null && platform.rootScanner != null) {
        rootOk.value = withContext(Dispatchers.IO) { platform.hasRoot() }
    }
    val outcome = withContext(Dispatchers.Default) {
        form.value.request(platform, repository, state.value.results, found.value)
    }
    // Reset before either branch runs, so a failed request also leaves the form usable again.
    busy.value = false
    outcome.onSuccess {
        checkpoint.value = null
        repository?.saveCheckpoint(null, longArrayOf(0L))
        // Passes an empty resolver list, so the new scan starts with no earlier results.
        launch(it, emptyList())
    }.onFailure {
        val msg = it.message
        // The sentinel messages "geo" and "empty" map to localized strings, and any other error
        // shows its raw message.
        when (msg) {
            "geo" -> platform.toast(getString(Res.string.dnsscan_geo_missing))
            "empty" -> platform.toast(getString(Res.string.dnsscan_custom_empty))
            else -> platform.toast(msg ?: it.toString())
        }
    }
}
