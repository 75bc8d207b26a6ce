/*
 * Lays out the home screen from connection state handed in by the caller and keeps no connection
 * logic itself, since every user action goes back out through a callback. It works out one motion
 * flag from the reduce-motion setting and the current motion budget. That flag drives the brand,
 * the portal clock and the clock state. A keyed effect watches state changes and bumps a counter
 * that the clock receives as a seed whenever a connection attempt succeeds. Width after content
 * padding picks a wide or narrow proportion for the clock column and the protection chip.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.BuildConfig
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.theme.LocalMotionBudget
import dev.rennelia.zedsecure.ui.theme.MotionBudget

/**
 * The home screen: brand, connection info card, portal clock, status line and the connection action.
 *
 * Ambient motion is off under reduce-motion or [MotionBudget.Paused]; under [MotionBudget.Throttled]
 * it runs only while connecting or reconnecting.
 */
@Composable
fun PixelHome(
    ui: ConnectionUiState,
    info: NetworkInfo,
    infoExpanded: Boolean,
    onOpenInfo: (InfoFocus) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshInfo: () -> Unit,
    activeConfigName: String?,
    activeConfigDetail: String?,
    activeLocked: Boolean,
    lockedNote: String?,
    localProxyAddress: String?,
    showConnectionInfo: Boolean,
    reduceMotion: Boolean,
    contentPadding: PaddingValues,
    onToggleConnection: () -> Unit,
    onBrowseConfigs: () -> Unit,
    onSecretUnlocked: () -> Unit,
    onShowLogs: () -> Unit,
    onBurst: () -> Unit,
    onStatusTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val live = ui.state == ConnectionState.Connected
    val searching = ui.state == ConnectionState.Connecting || ui.state == ConnectionState.Reconnecting
    // reduceMotion wins over every budget. Example: budget Throttled with state Reconnecting gives
    // true, the same budget with state Connected gives false, and Full gives true in any state
    // unless reduceMotion is set.
    val animate = if (reduceMotion) false else when (LocalMotionBudget.current) {
        MotionBudget.Full -> true
        MotionBudget.Throttled -> searching   // animates only while searching
        MotionBudget.Paused -> false
    }
    // The flag passed here is true only when motion is allowed and the state is Connected,
    // Connecting or Reconnecting; any other state gives false even under the Full budget.
    val clock = rememberPortalClock(animate && (live || searching))
    val haptics = LocalHapticFeedback.current

    // Celebration beat — once on entering Connected from Connecting/Reconnecting.
    var celebrate by remember { mutableIntStateOf(0) }
    // Seeded with the state at first composition, so a screen that opens already Connected does
    // not celebrate; remember keeps the value across recompositions.
    var previous by remember { mutableStateOf(ui.state) }
    // Keyed on ui.state, so the effect restarts only when the state changes, and it compares
    // against previous before overwriting it at the end. Example: Connecting then Connected fires
    // haptics and moves celebrate from 0 to 1, while Disconnected then Connected fires nothing.
    LaunchedEffect(ui.state) {
        if (ui.state == ConnectionState.Connected &&
            (previous == ConnectionState.Connecting || previous == ConnectionState.Reconnecting)
        ) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // Haptics still fire under reduce motion; only the visual counter is skipped, so
            // PortalClock receives no new seed.
            if (!reduceMotion) celebrate++
        }
        // Must run after the check, because assigning first would make previous equal the new
        // state and the condition could never hold.
        previous = ui.state
    }

    Box(modifier = modifier.fillMaxSize().background(cs.surface)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            // Measured inside contentPadding, so padding counts against the 720dp threshold: an
            // 800dp window with 40dp padding on each side leaves exactly 720dp and is wide.
            val wide = maxWidth >= 720.dp
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp).padding(top = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Passing !animate ties the brand to the same motion rule as the clock, so under
                // Throttled it moves only during a connection attempt.
                ZedBrand(
                    phase = BrandPhase.Idle,
                    secureWord = "SECURE",
                    reduceMotion = !animate,  // frozen whenever ambient motion is off
                    onSecretUnlocked = onSecretUnlocked,
                )

                // Connection info card
                homeInfoCard(
                    ui = ui,
                    info = info,
                    expanded = infoExpanded,
                    activeConfigName = activeConfigName,
                    showConnectionInfo = showConnectionInfo,
                    onOpen = onOpenInfo,
                    onClose = onCloseInfo,
                    onRefreshPing = onRefreshPing,
                    onRefreshPlace = onRefreshPlace,
                    onRefreshInfo = onRefreshInfo,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Portal clock with status line and protection mode
                Column(
                    modifier = Modifier.fillMaxWidth(if (wide) 0.62f else 0.94f).padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
            // BuildConfig.DEV_MODE is a build-time constant, so builds where it is false never
            // compose this tappable surface.
            if (BuildConfig.DEV_MODE) {
                // Dev builds only: triggers the connect burst without a real connection.
                Surface(
                    modifier = Modifier.padding(vertical = 6.dp).clickable(onClick = onBurst),
                    shape = RoundedCornerShape(10.dp),
                    color = cs.errorContainer,
                    tonalElevation = 2.dp,
                ) {
                    Text(
                        text = "DEV · test_burst + glitch",
                        style = MaterialTheme.typography.labelMedium,
                        color = cs.onErrorContainer,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
                    // celebrateSeed and burstSeed carry counters rather than events; celebrate
                    // only ever increases, so each successful connection hands the clock a value
                    // it has not seen before.
                    PortalClock(
                        state = ui.state,
                        animate = animate,
                        celebrateSeed = celebrate,
                        burstSeed = ui.burst,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    )
                    // Status line
                    Text(
                        text = boot.statusLabel(ui, hideConfigName = false),
                        style = MaterialTheme.typography.titleMedium,
                        color = cs.onSurface,
                        modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                    )
                    // Protection mode chip
                    protectionModeChip(
                        info = info,
                        configLabel = activeConfigName,
                        onShowLogs = onShowLogs,
                        gif = true,
                        modifier = Modifier.fillMaxWidth(if (wide) 0.6f else 1f),
                    )
                    // isNullOrBlank hides the line for null, empty and whitespace-only addresses.
                    if (!localProxyAddress.isNullOrBlank()) {
                        Text(
                            text = "Local proxy: $localProxyAddress",
                            style = MaterialTheme.typography.labelSmall,
                            color = cs.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                // Primary action and configs shortcut
                homeAction(
                    state = ui.state,
                    remember = info.rememberConfigSelection,
                    onToggleConnection = onToggleConnection,
                    onLongPress = onStatusTap,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                TextButton(onClick = onBrowseConfigs) { Text("Browse configs") }
                Spacer(modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }
}
