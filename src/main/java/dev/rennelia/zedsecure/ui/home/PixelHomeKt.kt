/*
 * Lays out the home screen's three stacked regions: the top column, the stage box and the footer
 * column. They are emitted directly into the caller, so the parent composable decides how they are
 * arranged. The connection state picks which card fills the stage, and `live` gates both the fault
 * banner and the proxy address chip. Callbacks pass straight through to child composables. The
 * only logic added here is the guarded toggle lambda and the clipboard copy, and `clock` and
 * `celebrate` are read here but not owned.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.copied
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import org.jetbrains.compose.resources.stringResource

/**
 * Home body: top bar with the live fault banner, the stage holding either the
 * error card or the hero card, and a footer with the local proxy address and the locked note.
 */
@Composable
private fun PixelHomeBody(
    ui: ConnectionUiState,
    animate: Boolean,
    onSecretUnlocked: () -> Unit,
    onShowLogs: () -> Unit,
    live: Boolean,
    info: NetworkInfo,
    onToggleConnection: () -> Unit,
    onBrowseConfigs: () -> Unit,
    showConnectionInfo: Boolean,
    clock: State<Long>,
    compact: Boolean,
    haptics: HapticFeedback,
    onBurst: () -> Unit,
    onStatusTap: () -> Unit,
    infoExpanded: Boolean,
    onOpenInfo: (String) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshInfo: () -> Unit,
    celebrate: MutableIntState,
    localProxyAddress: String?,
    cs: ColorScheme,
    lockedNote: String?,
) {
    Column(Modifier.fillMaxWidth()) {
        PortalTopBar(ui.state, animate, onSecretUnlocked, onShowLogs)
        // Only a live connection reports its health fault.
        val health = if (live) info.fault else null
        // The inner null check lets `health` smart-cast to non-null for HealthBanner, while
        // visibility is driven by the same condition.
        AnimatedVisibility(visible = health != null) {
            if (health != null) HealthBanner(health, onShowLogs)
        }
    }
    // The stage is tagged with the id "home-stage" through layoutId, so a parent layout can find
    // it by that id.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .layoutId("home-stage")
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Only the Error state replaces the hero card; every other state, including Disconnecting,
        // shows the hero card.
        if (ui.state == ConnectionState.Error) {
            PixelErrorCard(ui.error, onToggleConnection, onBrowseConfigs, onShowLogs)
        } else {
            // Reading `celebrate.intValue` here makes every change to that counter recompose this
            // body and pass the new value to the hero card.
            PixelHeroCard(
                ui,
                info,
                showConnectionInfo,
                animate,
                clock,
                celebrate.intValue,
                compact,
                remember(ui, haptics, onToggleConnection) {
                    {
                        // Ignore taps while a disconnect is still in progress.
                        if (ui.state != ConnectionState.Disconnecting) {
                            // The LongPress haptic fires before the toggle runs. The lambda is
                            // remembered with `ui` as a key, so the Disconnecting check always
                            // sees the current state rather than the state from its first
                            // composition.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            onToggleConnection()
                        }
                    }
                },
                onBurst,
                onStatusTap,
                infoExpanded,
                onOpenInfo,
                onCloseInfo,
                onRefreshPing,
                onRefreshPlace,
                onRefreshInfo,
            )
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both conditions must hold. A non-null address is hidden while the connection is not
        // live.
        if (localProxyAddress != null && live) {
            // The platform and the "copied" text are resolved during composition, because
            // CompositionLocal and stringResource can only be read in composable scope, not inside
            // the click lambda.
            val platform = LocalPlatform.current
            val copied = stringResource(Res.string.copied)
            Spacer(Modifier.height(8.dp))
            // Keying the click handler on the platform, the address and the text rebuilds it only
            // when one of them changes, so the copy always uses the current address.
            Surface(
                onClick = remember(platform, localProxyAddress, copied) {
                    {
                        platform.copyToClipboard(localProxyAddress)
                        platform.toast(copied)
                    }
                },
                shape = CircleShape,
                color = cs.surfaceContainerHigh,
            ) {
                Text(
                    text = localProxyAddress,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant,
                )
            }
        }
        // The locked note does not depend on `live` and shows whenever it is non-null.
        if (lockedNote != null) {
            // The scroll state lives only while this branch is composed, so hiding and reshowing
            // the note resets it to the top.
            val noteScroll = rememberScrollState()
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = cs.surfaceContainerHigh,
            ) {
                // Because verticalScroll comes before padding, the 16 dp padding scrolls along
                // with the text.
                Text(
                    text = lockedNote,
                    modifier = Modifier
                        .verticalScroll(noteScroll)
                        .padding(16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
            }
        }
        // This bottom gap is always present, even when neither the chip nor the note is shown.
        Spacer(Modifier.height(6.dp))
    }
}
