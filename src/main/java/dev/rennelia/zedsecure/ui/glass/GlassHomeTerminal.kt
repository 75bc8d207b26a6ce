/*
 * The older Glass home (terminal vocabulary: mono font, load graphs, command bar). It is a rival
 * of the GlassHome in GlassHome.kt and stays out of the build: it needs a dozen pieces that exist
 * nowhere (GlassBlock, GlassStatusHero, GlassCommandBar, ...) and a ConnectionUiState of another
 * shape (sessionId, iface, Float rates).
 *
 * Renders the connected-home screen in the glass style, built from a ConnectionUiState and a
 * NetworkInfo snapshot. glassPhaseOf turns the connection state into the On/Busy/Off phase that
 * the blocks, config card and command bar all receive. While the state is Connected, two effects
 * add one download and one upload sample to bounded snapshot lists for each new elapsed-seconds
 * value, and those lists drive the load graphs. The remaining sections appear or hide based on the
 * connection state and the showConnectionInfo, socksProxyEnabled and inTunnelEnabled flags.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.state_connected
import dev.rennelia.zedsecure.shared.resources.state_connecting
import dev.rennelia.zedsecure.shared.resources.state_disconnecting
import dev.rennelia.zedsecure.shared.resources.state_error
import dev.rennelia.zedsecure.shared.resources.state_idle
import dev.rennelia.zedsecure.shared.resources.state_reconnecting
import dev.rennelia.zedsecure.ui.bento.BentoActiveServer
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import org.jetbrains.compose.resources.stringResource

/**
 * Maximum number of samples kept in each rolling speed list; once a 25th sample is added, the
 * oldest is dropped so each graph spans the latest 24 readings.
 */
private const val SparkPoints = 24

/** Maps a connection state to the visual phase of the glass interface. */
fun glassPhaseOf(state: ConnectionState): GlassZPhase = when (state) {
    // Only Connected maps to On; Idle and Error reach the else branch and map to Off.
    ConnectionState.Connected -> GlassZPhase.On
    // Every transitional state shares Busy, so connecting and tearing down look the same.
    ConnectionState.Connecting, ConnectionState.Reconnecting, ConnectionState.Disconnecting -> GlassZPhase.Busy
    else -> GlassZPhase.Off
}

/** Home screen skinned in the glass language, with a status view showing
 *  live traffic graphs. Reuses [ConnectionUiState]. */
@Composable
fun GlassHome(
    ui: ConnectionUiState,
    info: NetworkInfo,
    active: BentoActiveServer?,
    showLocation: Boolean,
    lockedNote: String?,
    localProxyAddress: String?,
    showConnectionInfo: Boolean,
    animate: Boolean,
    contentPadding: PaddingValues,
    onToggleConnection: () -> Unit,
    onBrowseConfigs: () -> Unit,
    onOpenSpeedTest: (() -> Unit)?,
    onOpenMap: (() -> Unit)?,
    onRefreshInfo: () -> Unit,
    onShowLogs: () -> Unit,
    onStatusTap: () -> Unit,
) {
    val c = Glass.colors
    val prefs = Glass.prefs
    // phase treats the three transitional states alike, while live is true only for Connected;
    // sections that need real traffic numbers use live.
    val phase = glassPhaseOf(ui.state)
    val live = ui.state == ConnectionState.Connected
    val scroll = rememberScrollState()

    // Keep a rolling window of per-second speeds while connected; it is
    // cleared on disconnect.
    val down = remember { androidx.compose.runtime.mutableStateListOf<Float>() }
    // Both lists are snapshot state lists, so each add or removeAt recomposes the graphs that read
    // them.
    val up = remember { androidx.compose.runtime.mutableStateListOf<Float>() }
    val sessionId = ui.sessionId
    // Re-runs whenever the session id or the live flag changes, but clears only when not live; a
    // new session that starts while already live keeps the earlier samples.
    LaunchedEffect(sessionId, live) { if (!live) { down.clear(); up.clear() } }
    // Keyed on elapsedSeconds, so each distinct elapsed value adds exactly one sample pair;
    // recompositions that leave the counter unchanged add nothing.
    LaunchedEffect(ui.elapsedSeconds, live) {
        if (live) {
            down.add(ui.downloadBps); up.add(ui.uploadBps)
            // The loops trim from the front until the size is at most SparkPoints; a list at 25
            // entries loses index 0 and ends at 24, with the newest value last.
            while (down.size > SparkPoints) down.removeAt(0)
            while (up.size > SparkPoints) up.removeAt(0)
        }
    }

    // The when has no else, so the compiler requires a branch for every ConnectionState; adding a
    // new state means adding its string here.
    val statusTitle = when (ui.state) {
        ConnectionState.Connected -> Res.string.state_connected
        ConnectionState.Connecting -> Res.string.state_connecting
        ConnectionState.Reconnecting -> Res.string.state_reconnecting
        ConnectionState.Disconnecting -> Res.string.state_disconnecting
        ConnectionState.Idle -> Res.string.state_idle
        ConnectionState.Error -> Res.string.state_error
    }.let { stringResource(it) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The clipboard is read here in composable scope because the clickable lambda further down
        // cannot read a CompositionLocal itself.
        val clipboard = LocalClipboardManager.current
        // The outer column fills the screen, applies the caller's contentPadding and owns the
        // vertical scroll; its centre alignment centres the narrower inner column.
        Column(
            modifier = Modifier.fillMaxSize().padding(contentPadding).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // fillMaxWidth followed by widthIn(max = 520.dp) gives full width on phones and a
            // centred 520dp column on wider screens.
            Column(
                modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A non-null lockedNote is shown in the danger colour above every other section.
                if (lockedNote != null) {
                    Text(lockedNote, color = c.danger, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        fontFamily = MonoFont, modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        textAlign = TextAlign.Center)
                }

                // ── Status view ──
                GlassBlock("Status", phase, "$statusTitle · ${ui.iface ?: "tun0"}", onInfo = onStatusTap) {
                    // Hero readout.
                    GlassStatusHero(ui, live, animate)

                    // Live upload/download graphs, shown only when connection
                    // info is enabled.
                    if (showConnectionInfo && live) {
                        // The two graphs reuse the rolling lists defined above, so they start
                        // empty after a disconnect and fill one point per elapsed second.
                        GlassSectionLabel("Load averages")
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each graph formats its values with the same speed formatter as the
                            // metric cells.
                            GlassLoadGraph("Upload", up, Modifier.weight(1f)) { Formatters.speed(it) }
                            GlassLoadGraph("Download", down, Modifier.weight(1f)) { Formatters.speed(it) }
                        }
                    }

                    // Rush stats preview the selected config, so they show while
                    // disconnected and hide once connected.
                    if (showConnectionInfo && !live) {
                        // active can be null, in which case cfg is null and both the config URL
                        // and the protocol passed below are null.
                        val cfg = active?.server
                        GlassRushStats(
                            "rush stats",
                            statistics = ui.serverStatistics,
                            configUrl = cfg?.rawUrl,
                            configProtocol = cfg?.protocol?.id?.lowercase(),
                        )
                    }

                    // Live session numbers (connected).
                    if (live) {
                        // Shows the latest instantaneous rates from the UI state, not the graphed
                        // history.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GlassMetricCell("Download", Formatters.speed(ui.downloadBps), c.success, WidthIc, Modifier.weight(1f))
                            GlassMetricCell("Upload", Formatters.speed(ui.uploadBps), c.accent, WidthIc, Modifier.weight(1f))
                        }
                    }
                    // This row appears in every state; a null simulated speed shows as a dash, and
                    // "%.0f" rounds to whole megabits, so 12.6 becomes "13 Mbps".
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GlassMetricCell("Download", info.simDownSpeedMbps?.let { "%.0f Mbps".format(it) } ?: "—", c.accent, WidthIc, Modifier.weight(1f))
                        GlassMetricCell("Upload", info.simUpSpeedMbps?.let { "%.0f Mbps".format(it) } ?: "—", c.warn, WidthIc, Modifier.weight(1f))
                    }
                }

                // The config card always shows, whether or not a server is selected.
                GlassConfigCard(active, onBrowseConfigs, phase)

                // Proxy-mode: in-tunnel SOCKS hint. Reflects the live gate too, so
                // it vanishes the instant in-tunnel is disabled (even when on).
                if (ui.socksProxyEnabled && ui.inTunnelEnabled) {
                    // The subtitle depends on whether a local proxy address is known yet, matching
                    // the two body branches below.
                    GlassBlock("Proxy", GlassZPhase.On,
                        localProxyAddress?.let { "the in-tunnel SOCKS5 proxy is active" } ?: "the proxy is starting…",
                        onInfo = onStatusTap) {
                        if (localProxyAddress != null) {
                            Text("Point your apps to:",
                                fontFamily = MonoFont, fontSize = 10.5.sp, color = c.muted)
                            // Tapping anywhere in the bordered box copies the exact address string
                            // to the clipboard.
                            Box(Modifier.fillMaxWidth().border(1.dp, c.rule, GlassRadius)
                                .clickable { clipboard.setText(AnnotatedString(localProxyAddress)) }
                                .padding(horizontal = 10.dp, vertical = 9.dp)) {
                                Text(localProxyAddress,
                                    color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    fontFamily = MonoFont, letterSpacing = 0.5.sp)
                            }
                            Text("Tap to copy. Only proxy-aware app traffic goes through it; " +
                                "it passes your tunnel's DNS to the server, so don't set a " +
                                "separate DNS override in-app.",
                                fontFamily = MonoFont, fontSize = 10.5.sp, color = c.muted,
                                lineHeight = 15.sp)
                        } else {
                            // Shown while both proxy flags are on but no local address has been
                            // provided yet.
                            Text("Restoring the proxy after a reconnect…",
                                fontFamily = MonoFont, fontSize = 10.5.sp, color = c.muted,
                                lineHeight = 15.sp)
                        }
                    }
                }

                // The activity card shows only when connected or in error.
                if (live || ui.state == ConnectionState.Error) GlassActivityCard(ui, info)

                // Command bar.
                GlassCommandBar(
                    ui = ui, active = active, phase = phase, animate = animate,
                    onToggleConnection = onToggleConnection, onBrowseConfigs = onBrowseConfigs,
                    onShowLogs = onShowLogs, onOpenSpeedTest = onOpenSpeedTest,
                    onOpenMap = onOpenMap, onRefreshInfo = onRefreshInfo,
                )
            }
        }
    }
}
