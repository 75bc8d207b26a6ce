/*
 * Draws the home screen's central connect area inside a centred box of caller-given height, with a
 * layout chosen by the connect style in Glass.prefs. Peek style shows a GlassZControl sized from
 * that height, with a one-line caption under it. Every other style stacks a status title over a
 * button, a VPN switch card or a slide control. All controls get the same phase and onToggle
 * callback, so the caller owns the connection state and this code only reflects it. The elapsed
 * timer appears only while phase is On, and in most places only when the homeTimer preference is
 * set.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.GlassConnect
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_connect
import dev.rennelia.zedsecure.shared.resources.action_disconnect
import dev.rennelia.zedsecure.shared.resources.glass_slide_connect
import dev.rennelia.zedsecure.shared.resources.glass_slide_disconnect
import dev.rennelia.zedsecure.shared.resources.glass_tap_to_connect
import dev.rennelia.zedsecure.shared.resources.state_connected
import dev.rennelia.zedsecure.shared.resources.state_connecting
import dev.rennelia.zedsecure.shared.resources.state_idle
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.stringResource
import kotlin.ranges.coerceIn

// ───────────────────────── Hero ─────────────────────────

@Composable
private fun Hero(
    phase: GlassZPhase,
    ui: ConnectionUiState,
    stackH: Dp,
    animate: Boolean,
    onToggle: () -> Unit,
) {
    val c = Glass.colors
    val prefs = Glass.prefs
    val on = phase == GlassZPhase.On
    // The timer text is built once from ui.elapsedSeconds and reused by every branch below.
    val timer = ltrIsolate(glassElapsed(ui.elapsedSeconds))
    // These labels are resolved up front because several branches and controls share them.
    val connStr = stringResource(Res.string.action_connect)
    val discStr = stringResource(Res.string.action_disconnect)
    val connecting = stringResource(Res.string.state_connecting)

    Box(Modifier.fillMaxWidth().height(stackH), contentAlignment = Alignment.Center) {
        // Peek gets its own layout, and every other connect style falls through to the stacked
        // layout in the else branch.
        when (prefs.connect) {
            GlassConnect.Peek -> {
                // Removing 70dp leaves room for the caption row, then the result is clamped, so
                // with stackH 300dp the size is 230dp capped to 176dp, and with 200dp it is 130dp
                // raised to 140dp.
                val peekSize = (stackH - 70.dp).coerceIn(140.dp, 176.dp)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label flips to the disconnect text only in the On phase, and Busy still
                    // shows the connect text.
                    GlassZControl(
                        phase = phase,
                        onToggle = onToggle,
                        label = if (on) discStr else connStr,
                        animate = animate,
                        size = peekSize,
                    )
                    // The caption row has a fixed 24dp height, so the control does not move when
                    // the caption changes or disappears.
                    Box(Modifier.height(24.dp), contentAlignment = Alignment.Center) {
                        when {
                            // Order matters, because On with the timer preference shows the timer,
                            // and On without it must stop here before reaching the Busy and idle
                            // cases.
                            on && prefs.homeTimer -> Text(
                                timer,
                                color = c.label,
                                maxLines = 1,
                                style = GlassType.headline().copy(
                                    fontWeight = FontWeight.Medium,
                                    letterSpacing = 2.5.sp,
                                ),
                            )
                            // Nothing is drawn here, but the 24dp box still holds the space.
                            on -> Unit
                            // Off is the only phase left for the else case, which prompts the user
                            // to tap.
                            phase == GlassZPhase.Busy -> Text(
                                connecting,
                                color = c.label2,
                                maxLines = 1,
                                style = GlassType.footnote(),
                            )
                            else -> Text(
                                stringResource(Res.string.glass_tap_to_connect),
                                color = c.label2,
                                maxLines = 1,
                                style = GlassType.footnote(),
                            )
                        }
                    }
                }
            }
            else -> Column(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Status area takes the leftover height above the control.
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth().clipToBounds(),
                    contentAlignment = Alignment.Center,
                    propagateMinConstraints = false,
                ) {
                    val colors = Glass.colors
                    // If the leftover height is smaller than this text, clipToBounds on the parent
                    // cuts it off instead of letting it overlap the control.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // A blank or empty title falls back to the tap-to-connect prompt, and the
                        // text uses the stronger label colour only while On.
                        Text(
                            ui.title.ifBlank { stringResource(Res.string.glass_tap_to_connect) },
                            color = if (on) colors.label else colors.label2,
                            maxLines = 1,
                            style = GlassType.headline(),
                        )
                        // Under the title the timer uses the smaller footnote style, unlike the
                        // headline style used in Peek.
                        if (on && prefs.homeTimer) {
                            Text(
                                timer,
                                color = colors.label,
                                maxLines = 1,
                                style = GlassType.footnote(),
                            )
                        }
                    }
                }
                // Control for the chosen connect style.
                when (prefs.connect) {
                    // The button gets phase plus all three labels in the order connect,
                    // connecting, disconnect.
                    GlassConnect.Button -> GlassConnectButton(
                        phase,
                        connStr,
                        connecting,
                        discStr,
                        animate,
                        onToggle,
                    )
                    // The card title is the fixed text "VPN", and the subtitle below is chosen by
                    // phase.
                    GlassConnect.Switch -> GlassVpnCard(
                        phase,
                        "VPN",
                        when (phase) {
                            // In this subtitle the timer is always appended while On, whether or
                            // not the homeTimer preference is set.
                            GlassZPhase.On -> stringResource(Res.string.state_connected) + " · " + timer
                            GlassZPhase.Busy -> connecting
                            GlassZPhase.Off -> stringResource(Res.string.state_idle)
                        },
                        onToggle,
                    )
                    else -> GlassSlideControl(
                        phase,
                        when (phase) {
                            // This is the hint text for each phase, and animation is turned off
                            // while Busy even when animate is true.
                            GlassZPhase.On -> stringResource(Res.string.glass_slide_disconnect)
                            GlassZPhase.Busy -> connecting
                            GlassZPhase.Off -> stringResource(Res.string.glass_slide_connect)
                        },
                        if (on) discStr else connStr,
                        animate && phase != GlassZPhase.Busy,
                        onToggle,
                    )
                }
                // A fixed 12dp gap sits below every non-Peek control, and the weighted status area
                // gives up that height too.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
