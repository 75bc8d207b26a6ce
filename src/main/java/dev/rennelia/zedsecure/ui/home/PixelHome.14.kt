/*
 * Builds two private Compose home-screen pieces: an error card that turns a connection failure
 * message into a localized title and hint, and one row of a server list. The error card parses the
 * message once with ConnectionFault.fromMessage and falls back to generic strings when that
 * returns null. Its three buttons only forward to the caller's callbacks. The server row derives
 * its corner radii from its position among total rows, so that adjacent rows read as one rounded
 * group. On the active row it shows a rotating ring until connected is true, and its only state is
 * local animation and press tracking.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.core.ConnectionFault
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.fault_unknown
import dev.rennelia.zedsecure.shared.resources.state_error
import org.jetbrains.compose.resources.stringResource

/** Shows a connection fault as a localized card: a title and hint for known causes, plus the raw message in small print. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelErrorCard(error: String, onRetry: () -> Unit, onOtherServer: () -> Unit, onShowLogs: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // A null result means the message matched no known fault, and every branch below checks for
    // that before reading fault.
    val fault = ConnectionFault.fromMessage(error)
    val known = fault != null
    // The remember call has no key, so if error changes while the card stays composed, an expanded
    // raw message stays expanded.
    var rawOpen by remember { mutableStateOf(false) }
    Surface(color = cs.errorContainer) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 96 dp burst-shaped badge filled with the error color, holding a single exclamation
            // mark.
            Box(
                modifier = Modifier.size(96.dp).clip(MaterialShapes.Burst.toShape()).background(cs.error),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "!", color = cs.onError, style = MaterialTheme.typography.displaySmallEmphasized)
            }
            Spacer(Modifier.height(16.dp))
            // The known flag does not smart-cast fault, hence the !! here; it cannot throw because
            // known is true only when fault is non-null.
            Text(
                text = stringResource(if (known) faultTitle(fault!!.cause) else Res.string.state_error),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmallEmphasized,
            )
            Spacer(Modifier.height(6.dp))
            // The hint falls back to the generic unknown-fault text, so an unparsed message never
            // shows its own wording anywhere on the card.
            Text(
                text = stringResource(if (known) faultHint(fault!!.cause) else Res.string.fault_unknown),
                color = cs.onErrorContainer.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Raw text appears only for parsed faults with non-blank raw content, so unrecognized
            // messages show no small print at all.
            if (fault != null && fault.raw.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // Tapping the raw message expands it from two to ten lines and back.
                Text(
                    text = fault.raw,
                    modifier = Modifier.clickable { rawOpen = !rawOpen },
                    color = cs.onErrorContainer.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (rawOpen) 10 else 2,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
            Spacer(Modifier.height(18.dp))
            // Retry and Other server sit side by side, and Show logs sits on its own line below
            // them as a lower-emphasis text button.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onRetry, shapes = ButtonDefaults.shapes()) { Text("Retry") }
                FilledTonalButton(onClick = onOtherServer, shapes = ButtonDefaults.shapes()) { Text("Other server") }
            }
            TextButton(onClick = onShowLogs) { Text("Show logs") }
        }
    }
}

/**
 * Corner radii depend on position; for example, with total 3, index 0 gets top 12 and bottom 2,
 * index 1 gets 2 and 2, and index 2 gets top 2 and bottom 12, while a single row gets 12 on all
 * corners. They animate with listExpressiveSpring when a row's position changes. The infinite
 * transition sweeps turn linearly from 0 to 360 degrees every 1200 ms and restarts. The whole-row
 * click and the trailing IconButton both call the same onClick.
 */
@Composable private fun PixelServerRow(index: Int, total: Int, isActive: Boolean, connected: Boolean, onClick: () -> Unit,) { val cs = MaterialTheme.colorScheme; val interaction = remember { MutableInteractionSource() }; val pressed by interaction.collectIsPressedAsState(); val top by animateDpAsState(targetValue = if (index == 0) 12.dp else 2.dp, animationSpec = listExpressiveSpring(),); val bottom by animateDpAsState(targetValue = if (index == total - 1) 12.dp else 2.dp, animationSpec = listExpressiveSpring(),); val pulse = rememberInfiniteTransition(label = "server-connecting"); val turn by pulse.animateFloat(initialValue = 0f, targetValue = 360f, animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1200, easing = LinearEasing),), label = "server-connecting-turn",); Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom, ),).background(if (isActive) cs.primaryContainer else cs.surfaceContainerHigh,).clickable(interactionSource = interaction, indication = LocalIndication.current, enabled = true, onClickLabel = "Open servers", role = Role.Button, onClick = onClick, ).padding(horizontal = 16.dp, vertical = 14.dp,), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Icon(imageVector = Icons.Rounded.Dns, contentDescription = null, tint = if (isActive) cs.onPrimaryContainer else cs.onSurfaceVariant, modifier = Modifier.size(20.dp),); Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
				// The label is 1-based, so index 0 of 3 reads "Server 1 of 3", and it is clipped
				// to one line.
				Text( text = "Server ${index + 1} of $total", color = if (isActive) cs.onPrimaryContainer else cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
				style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold,), ) };
// On the active row, connected picks between a settings gear and a fixed quarter-length arc that
// the graphicsLayer rotation spins by turn. The small refresh icon is drawn over the arc, since
// IconButton centers its content in a box.
if (isActive) {
	// While connecting, a spinning partial ring replaces the settings gear.
	IconButton( onClick = onClick, ) { if (connected) { Icon( imageVector = Icons.Rounded.Settings, contentDescription = "Server settings", tint = cs.onPrimaryContainer.copy(alpha = 0.85f),); } else { CircularProgressIndicator( progress = { 0.25f }, color = cs.onPrimaryContainer.copy(alpha = 0.85f), trackColor = cs.onPrimaryContainer.copy(alpha = 0.2f), modifier = Modifier.size(20.dp).graphicsLayer { rotationZ = turn }, ); Icon( imageVector = Icons.Rounded.Refresh, contentDescription = "Connecting", tint = cs.onPrimaryContainer.copy(alpha = 0.85f), modifier = Modifier.size(14.dp), ); }; }; } else {
	// Inactive rows show only a refresh icon as the hint to switch; because this branch runs only
	// when isActive is false, the tint is always cs.primary.
	Icon( imageVector = Icons.Rounded.Refresh, contentDescription = "Tap to switch to this server", tint = if (isActive) cs.onPrimaryContainer.copy(alpha = 0.8f) else cs.primary, modifier = Modifier.size(18.dp), ); } } }
