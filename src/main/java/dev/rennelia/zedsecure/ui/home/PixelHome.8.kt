/*
 * Draws the tunnel home screen. It turns the connection UI state and the active config into flags
 * and labels, then lays out a full-screen backdrop, a scrolling stage around the connect ring, and
 * a fixed server row and traffic stats below it. Every user action goes out through the callback
 * parameters, so no connection logic lives here. The only local state is a celebrate counter and
 * the last connected flag, which together fire one haptic burst each time the status turns
 * Connected. Windows shorter than 640 dp get a smaller stage and no beacons.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.R
import dev.rennelia.zedsecure.core.model.TunnelConfig
import dev.rennelia.zedsecure.core.model.TunnelStatus
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll

/**
 * Stateless apart from the celebration bookkeeping: all data arrives as parameters and all taps go
 * to the caller's lambdas.
 */
@Composable
private fun PixelHome(
    ui: ConnectionUiState,
    activeConfig: TunnelConfig?,
    animate: Boolean,
    onSecretUnlocked: () -> Unit,
    onShowLogs: () -> Unit,
    onToggleConnection: () -> Unit,
    onBrowseConfigs: () -> Unit,
    showConnectionInfo: Boolean,
    clock: State<Long>,
    info: NetworkInfo?,
    onBurst: () -> Unit,
    onStatusTap: () -> Unit,
    infoExpanded: Boolean,
    onOpenInfo: (InfoTopic) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshInfo: () -> Unit,
    localProxyAddress: String,
) {
    val cs = MaterialTheme.colorScheme
    val isConnected = ui.status == TunnelStatus.Connected
    // The premium flag counts only when a config exists and its premium field is exactly true, so
    // a null config is checked as non-premium.
    val activeLocked = LocalTierState.current.isLocked(activeConfig?.premium == true)
    val lockedNote = stringResource(R.string.pixel_locked_note)
    // With no active config, the row shows the select-tunnel title and text resources instead of a
    // name and an address.
    val activeConfigName = activeConfig?.name ?: stringResource(R.string.dashboard_select_tunnel_title)
    // Joins host and port with a colon, for example host value plus ":" plus port value.
    val activeConfigDetail = activeConfig?.let { "${it.serverHost}:${it.serverPort}" }
        ?: stringResource(R.string.dashboard_select_tunnel_text)

    // Any status outside these four counts as idle, and the ring (isActive) and the stats both
    // receive this same flag.
    val live = ui.status == TunnelStatus.Connected ||
        ui.status == TunnelStatus.Connecting ||
        ui.status == TunnelStatus.Disconnecting ||
        ui.status == TunnelStatus.Error

    // Connect celebration
    val haptics = LocalHapticFeedback.current
    // Only a change in this number matters: each increment is passed to ConnectRing as celebrate.
    var celebrate by remember { mutableIntStateOf(0) }
    // Seeded with the first isConnected value, so opening the screen while already connected does
    // not count as a transition and does not celebrate.
    val wasConnected = remember { mutableStateOf(isConnected) }
    // Restarts whenever isConnected flips. On the first run the two values match, so nothing
    // fires.
    LaunchedEffect(isConnected) {
        // Fires only on a false-to-true edge. Connected to not-connected just updates the stored
        // flag.
        if (isConnected && !wasConnected.value) {
            celebrate++
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        // Written after the check, so the next change is compared against the latest value.
        wasConnected.value = isConnected
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Placed first in the Box so it draws beneath the stage and the cards.
        MotionBackdrop(isConnected = isConnected, modifier = Modifier.fillMaxSize(), animate = animate)

        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Example: a 600 dp tall window gives compact true, a 300 dp stage and no hero
            // beacons. An 800 dp window gives 340 dp and shows them.
            val compact = maxHeight < 640.dp
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 560.dp)
                    .align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The stage takes the flexible space and scrolls on a short window.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // One scroll state feeds both the fade edge and the scroll modifier, so the
                    // fade tracks the actual scroll position.
                    val scroll = rememberScrollState()
                    val stageHeight = if (compact) 300.dp else 340.dp
                    // Because of weight(1f), this maxHeight is the height left after the fixed
                    // card column below is measured, not the whole window.
                    StageColumn(
                        maxHeight = maxHeight,
                        stageHeight = stageHeight,
                        modifier = Modifier
                            .fillMaxWidth()
                            .scrollFade(scroll)
                            .appVerticalScroll(scroll),
                    ) {
                        // Ring and status colours both switch to tertiary only when Connected.
                        // Connecting, Disconnecting and Error keep primary.
                        val stageConnected = ui.status == TunnelStatus.Connected
                        val ringColor = if (stageConnected) cs.tertiary else cs.primary
                        val statusColor = if (stageConnected) cs.tertiary else cs.primary

                        // Floating status beacons around the hero, only on roomy phones.
                        if (!compact) HeroBeacons(stageConnected, animate, Modifier.fillMaxSize())

                        // This tab always opens the Mode topic, whatever the current status.
                        CornerTab(
                            text = stringResource(R.string.pixel_connection_info),
                            onClick = { onOpenInfo(InfoTopic.Mode) },
                            modifier = Modifier.padding(top = 10.dp),
                        )
                        YipHudTile(
                            ping = ui.pingMs,
                            place = ui.clientPlace,
                            onRefreshPing = onRefreshPing,
                            onRefreshPlace = onRefreshPlace,
                            modifier = Modifier.padding(top = 12.dp),
                        )

                        // Live animated connect ring
                        ConnectRing(
                            status = ui.status,
                            connectedSince = ui.connectedSince,
                            isActive = live,
                            statusLabel = pixelStatusLabel(ui.status),
                            statusColor = statusColor,
                            ringColor = ringColor,
                            statusRing = SmoothRing(statusColor),
                            isHomePage = true,
                            onToggle = onToggleConnection,
                            onStatusTap = onStatusTap,
                            animate = animate,
                            clock = clock,
                            canRetry = ui.canRetry,
                            celebrate = celebrate,
                            onBurst = onBurst,
                            compact = compact,
                        )

                        // Info sheet (location / ping explainers)
                        if (showConnectionInfo) {
                            // Shown only while the caller sets showConnectionInfo. Expansion,
                            // closing and refreshing are all driven by caller state and callbacks.
                            ConnectionInfoSheet(
                                info = info,
                                expanded = infoExpanded,
                                onClose = onCloseInfo,
                                onRefresh = onRefreshInfo,
                                localProxyAddress = localProxyAddress,
                            )
                        }
                    }
                }

                // Server card + stats, fixed below the scrolling stage.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Tapping the row opens config browsing. The locked flag comes from the tier
                    // check above, and the tour anchors this step to the row.
                    PixelServerRow(
                        name = activeConfigName,
                        detail = activeConfigDetail,
                        locked = activeLocked,
                        onClick = onBrowseConfigs,
                        modifier = Modifier.tourTarget("config-card"),
                    )

                    // Rates and totals are passed through as they are in the UI state.
                    PixelStats(
                        live = live,
                        downloadBps = ui.downloadBps,
                        uploadBps = ui.uploadBps,
                        totalDownload = ui.totalDownload,
                        totalUpload = ui.totalUpload,
                        modifier = Modifier.tourTarget("traffic"),
                    )
                }

                // Keeps a 12 dp gap under the stats at the bottom of the centred column.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
