/*
 * The speed tab. It keeps one SpeedTestEngine for the current route: through the local SOCKS port
 * while our tunnel is connected, straight out otherwise, capped at SAVER_LIMIT_BYTES while save
 * data is on. A new route or cap builds a new engine and disposes the old one (engine cancelled,
 * its job cancelled). The engine's state is shown by BentoSpeedTestLayout in the Bento design and
 * by SpeedTestMaterialLayout in the others; both only send start, stop and the save-data switch up.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.painter.Painter
import dev.rennelia.zedsecure.shared.resources.ic_close
import dev.rennelia.zedsecure.shared.resources.speedtest_stop
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.data.net.SpeedTestEngine
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.map_ip
import dev.rennelia.zedsecure.shared.resources.map_network
import dev.rennelia.zedsecure.shared.resources.speedtest_data_full
import dev.rennelia.zedsecure.shared.resources.speedtest_data_used
import dev.rennelia.zedsecure.shared.resources.speedtest_download
import dev.rennelia.zedsecure.shared.resources.speedtest_gaming
import dev.rennelia.zedsecure.shared.resources.speedtest_jitter
import dev.rennelia.zedsecure.shared.resources.speedtest_loaded_down
import dev.rennelia.zedsecure.shared.resources.speedtest_loaded_up
import dev.rennelia.zedsecure.shared.resources.speedtest_not_connected
import dev.rennelia.zedsecure.shared.resources.speedtest_ping
import dev.rennelia.zedsecure.shared.resources.speedtest_quality
import dev.rennelia.zedsecure.shared.resources.speedtest_restart
import dev.rennelia.zedsecure.shared.resources.speedtest_rtc
import dev.rennelia.zedsecure.shared.resources.speedtest_save_data
import dev.rennelia.zedsecure.shared.resources.speedtest_save_data_sum
import dev.rennelia.zedsecure.shared.resources.speedtest_server
import dev.rennelia.zedsecure.shared.resources.speedtest_start
import dev.rennelia.zedsecure.shared.resources.speedtest_streaming
import dev.rennelia.zedsecure.shared.resources.speedtest_subtitle
import dev.rennelia.zedsecure.shared.resources.speedtest_title
import dev.rennelia.zedsecure.shared.resources.speedtest_upload
import dev.rennelia.zedsecure.shared.resources.speedtest_via_direct
import dev.rennelia.zedsecure.shared.resources.speedtest_via_tunnel
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The speed tab page. The test runs through the local proxy port while our tunnel is connected;
 * save data (on by default) caps a run at [SpeedTestEngine.SAVER_LIMIT_BYTES].
 */
@Composable
fun SpeedTestScreen(contentPadding: PaddingValues, modifier: Modifier = Modifier) {
    // The collected status drives both the route and the layouts' connected flag, and each new
    // status recomposes the screen.
    val vpn by VpnManager.status.collectAsStateWithLifecycle()
    val connected = vpn.state == ConnectionState.Connected
    // The local SOCKS port exists only while the core runs; without it the test goes out directly.
    val port = if (connected) VpnManager.activeSocksPort else null
    // Saveable, so the choice survives activity recreation; it starts on, which gives a first run
    // the byte cap.
    var saveData by rememberSaveable { mutableStateOf(true) }
    // Keyed on both inputs: turning save data off, or the port appearing or vanishing as the
    // tunnel connects, builds a fresh engine. The old engine is then handled only by the dispose
    // step below; its state is no longer collected.
    val engine = remember(port, saveData) {
        // A null port sends the test out directly. The second argument is the cap when save data
        // is on, and null otherwise.
        SpeedTestEngine(port, if (saveData) SpeedTestEngine.SAVER_LIMIT_BYTES else null)
    }
    // Collection follows the current engine, so a rebuilt engine shows its own state at once.
    // collectAsStateWithLifecycle pauses collection while the screen's lifecycle is below STARTED.
    val st by engine.state.collectAsStateWithLifecycle()
    // Keyed on the engine, so a rebuilt engine starts with no job. The holder, rather than a
    // delegated var, is passed along so the dispose handler can read the last launched run.
    val job: MutableState<Job?> = remember(engine) { mutableStateOf(null) }
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // The disposal runs when the engine key changes, before the effect restarts for the new
    // engine, and again when the screen leaves composition. The handler's result must be the
    // DisposableEffectResult that the effect block returns.
    DisposableEffect(engine) { SpeedTestScreenOnDispose(engine, job) }

    // Shared by both layouts. It cancels the current engine only; the job reference in the holder
    // is left as it is.
    val onStop: () -> Unit = { engine.cancel() }
    // Read during composition, so switching designs swaps the layout. The engine, its state and
    // the save-data flag are remembered above this branch, so they carry over.
    if (Bento.active) {
        // Each start stores a new Job in the holder and replaces the earlier reference. The Bento
        // layout has no separate restart callback.
        BentoSpeedTestLayout(
            st = st,
            contentPadding = contentPadding,
            modifier = modifier,
            connected = connected,
            // A connected tunnel with no local port would carry the test on the system route.
            viaDefaultRoute = connected && port == null,
            // No DNS-tunnel mode exists in this program, so the test is always available.
            unsupported = false,
            saveData = saveData,
            onSaveData = { saveData = it },
            onStart = { job.value = scope.launch { startBentoSpeedTest(engine) } },
            onStop = onStop,
        )
    } else {
        // Start and restart differ only in the wrapper they launch, and both wrappers just call
        // engine.run(). Like Bento, each press replaces the stored job.
        SpeedTestMaterialLayout(
            st = st,
            contentPadding = contentPadding,
            modifier = modifier,
            connected = connected,
            saveData = saveData,
            onSaveData = { saveData = it },
            onStart = { job.value = scope.launch { startSpeedTest(engine) } },
            onRestart = { job.value = scope.launch { restartSpeedTest(engine) } },
            onStop = onStop,
        )
    }
}

/** The speed test in the Material look: phase, live reading, results, grades and test info. */
@Composable
private fun SpeedTestMaterialLayout(
    st: SpeedTestState,
    contentPadding: PaddingValues,
    modifier: Modifier,
    connected: Boolean,
    saveData: Boolean,
    onSaveData: (Boolean) -> Unit,
    onStart: () -> Unit,
    onRestart: () -> Unit,
    onStop: () -> Unit,
) {
    // The same scroll state is passed to appVerticalScroll.
    val scroll = rememberScrollState()
    // The padding modifiers come after the scroll modifier, so the content padding and the 20 dp
    // margin sit inside the scrolling area.
    Column(
        modifier.fillMaxSize().appVerticalScroll(scroll, contentPadding).padding(contentPadding).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(Res.string.speedtest_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(Res.string.speedtest_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The route label depends only on connected, not on whether a port was found.
        Text(stringResource(if (connected) Res.string.speedtest_via_tunnel else Res.string.speedtest_via_direct), style = MaterialTheme.typography.labelLarge)
        // The extra hint appears only when the tunnel is down, so the direct label does not stand
        // alone.
        if (!connected) Text(stringResource(Res.string.speedtest_not_connected), color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Live reading: ms while pinging, Mbps while transferring.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ping and Upload get their own labels, and every other phase falls through to the
                // download label.
                val phase = when (st.phase) {
                    SpeedTestPhase.Ping -> stringResource(Res.string.speedtest_ping)
                    SpeedTestPhase.Upload -> stringResource(Res.string.speedtest_upload)
                    else -> stringResource(Res.string.speedtest_download)
                }
                Text(phase.uppercase(), style = MaterialTheme.typography.labelMedium)
                // During Ping the live value holds milliseconds, which are cut to whole numbers:
                // 23.8 becomes "23 ms". Every other phase formats it with mbps() and the Mbps
                // unit.
                val live = if (st.phase == SpeedTestPhase.Ping) "${st.liveMbps.toInt()} ms" else "${mbps(st.liveMbps)} Mbps"
                Text(ltrIsolate(live), style = MaterialTheme.typography.displaySmall)
                // The lambda form reads the progress when the bar is drawn. st.progress is taken
                // as a 0 to 1 fraction.
                LinearProgressIndicator(progress = { st.progress }, modifier = Modifier.fillMaxWidth())
                // The error line appears only when the state carries one, inside the card under
                // the reading.
                st.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        // These rows appear only once results exist. A row whose value is still null shows a dash.
        if (st.hasResults) {
            ResultRow(stringResource(Res.string.speedtest_download), st.downloadMbps?.let { "${mbps(it)} Mbps" })
            ResultRow(stringResource(Res.string.speedtest_upload), st.uploadMbps?.let { "${mbps(it)} Mbps" })
            // Ping, jitter and the loaded latencies reuse the mbps() formatter; only the unit text
            // differs.
            ResultRow(stringResource(Res.string.speedtest_ping), st.pingMs?.let { "${mbps(it)} ms" })
            ResultRow(stringResource(Res.string.speedtest_jitter), st.jitterMs?.let { "${mbps(it)} ms" })
            // The loaded-latency pair shows when at least one of the two is known, and the missing
            // one shows a dash.
            if (st.downLoadedPingMs != null || st.upLoadedPingMs != null) {
                ResultRow(stringResource(Res.string.speedtest_loaded_down), st.downLoadedPingMs?.let { "${mbps(it)} ms" })
                ResultRow(stringResource(Res.string.speedtest_loaded_up), st.upLoadedPingMs?.let { "${mbps(it)} ms" })
            }
        }
        // Grades are gated by their own null check, not by hasResults.
        st.scores?.let { scores ->
            Text(stringResource(Res.string.speedtest_quality), style = MaterialTheme.typography.titleMedium)
            ResultRow(stringResource(Res.string.speedtest_streaming), gradeLabel(scores.streaming))
            ResultRow(stringResource(Res.string.speedtest_gaming), gradeLabel(scores.gaming))
            ResultRow(stringResource(Res.string.speedtest_rtc), gradeLabel(scores.rtc))
        }
        // The server row joins whichever of colo and city exist. For example, "AMS" with no city
        // gives "AMS". When both are null the empty join turns into null through ifBlank, and the
        // row shows a dash.
        st.meta?.let { meta ->
            ResultRow(stringResource(Res.string.speedtest_server), listOfNotNull(meta.colo, meta.coloCity).joinToString(" · ").ifBlank { null })
            // The IP and network rows are left out entirely when null, unlike the server row,
            // which always appears.
            meta.clientIp?.let { ResultRow(stringResource(Res.string.map_ip), it) }
            meta.network?.let { ResultRow(stringResource(Res.string.map_network), it) }
        }

        // The weighted column takes the free width, which pushes the switch to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(Res.string.speedtest_save_data))
                Text(stringResource(Res.string.speedtest_save_data_sum, "150"), style = MaterialTheme.typography.bodySmall)
            }
            // The switch is locked during a run. Toggling it changes the engine key, which would
            // replace the engine that is running.
            Switch(checked = saveData, onCheckedChange = onSaveData, enabled = !st.running)
        }
        when {
            // Branch order matters: running wins, so a rerun shows Stop even though old results
            // exist. Restart appears only when idle with results, and Start appears otherwise.
            st.running -> Button(onClick = onStop, modifier = Modifier.fillMaxWidth(), content = stopButtonContent)
            st.hasResults -> OutlinedButton(onClick = onRestart, modifier = Modifier.fillMaxWidth()) { Text(stringResource(Res.string.speedtest_restart)) }
            else -> Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text(stringResource(Res.string.speedtest_start)) }
        }
        // While no bytes have been counted (zero), the full-data notice shows. After that the line
        // shows the megabytes used and the run time.
        Text(
            if (st.dataUsedBytes > 0) stringResource(Res.string.speedtest_data_used, mb(st.dataUsedBytes)) + " · " + ltrIsolate(seconds(st.durationMs))
            else stringResource(Res.string.speedtest_data_full),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Content of the stop button: close icon, spacer and label
private val stopButtonContent: @Composable RowScope.() -> Unit = {
    val restart : Painter = painterResource(Res.drawable.ic_close)
    Icon(
        painter = restart,
        contentDescription = null,
        modifier = Modifier.Companion.size(20.dp)
    )
    Spacer(modifier = Modifier.Companion.width(8.dp))
    Text(
        text = stringResource(Res.string.speedtest_stop),
        fontWeight = FontWeight.Companion.SemiBold
    )
}

/** A caption and its value on one line; a missing value shows a dash. */
@Composable
private fun ResultRow(caption: String, value: String?) {
    // The caption is weighted to fill the row, so the value sits at the end.
    Row(Modifier.fillMaxWidth()) {
        Text(caption, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The dash fallback also passes through ltrIsolate, like any real value.
        Text(ltrIsolate(value ?: "—"), fontWeight = FontWeight.SemiBold)
    }
}
