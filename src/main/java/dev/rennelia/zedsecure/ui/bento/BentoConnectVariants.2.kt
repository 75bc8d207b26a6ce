/*
 * Draws a tappable 112dp connect tile whose colors, blob shape, rotation and text follow the
 * connection state. The state feeds several animated values: the container and text colors
 * cross-fade, a spring moves the blob between two shapes, and two spinning angles are added into
 * one rotation. One interaction source serves both the click and the pressed state, so a press
 * shrinks the blob while it is held. A tap plays haptic feedback and then calls onToggle. The text
 * column shows the state label, a detail line, and a tap hint when connected or busy.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.components.MorphingBlob
import dev.rennelia.zedsecure.ui.format.formatElapsed
import dev.rennelia.zedsecure.ui.format.ltrIsolate

@Composable
fun BentoConnectMorph(
    state: ConnectionState,
    onToggle: () -> Unit,
    animate: Boolean,
    elapsedSeconds: Int,
    serverName: String?,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    val haptics = LocalHapticFeedback.current
    val connected = state == ConnectionState.Connected
    val busy = getBusy(state)
    val container by animateColorAsState(
        if (connected) c.stage else c.surface,
        label = "morph-bg",
    )
    val ink by animateColorAsState(
        if (connected) c.onStage else c.ink,
        label = "morph-ink",
    )
    // The blob keeps its first shape only while neither connected nor busy.
    val reshaping = !connected && !busy
    // A damping ratio of 0.5 is underdamped, so the value swings past its target before it
    // settles, which gives the blob a bouncy morph.
    val morph by animateFloatAsState(
        if (reshaping) 0f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "morph-progress",
    )
    // Both angles are added together at the graphicsLayer below. The slow idle turn runs only when
    // the tile is connected and the playfulTouch preference is on.
    val spin = spinning(animate && busy, 2400)
    val idle = spinning(
        animate && connected && Bento.prefs.playfulTouch,
        24000,
    )
    // The source is remembered so the pressed state survives recomposition. The same instance goes
    // to clickable, which emits presses, and to collectIsPressedAsState, which reads them.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A press scales the blob to 0.94, so the 90dp blob draws at about 84.6dp. Scaling happens in
    // graphicsLayer, so the layout slot keeps its full size.
    val squash by animateFloatAsState(
        if (pressed) 0.94f else 1f,
        spring(dampingRatio = 0.5f),
        label = "morph-press",
    )
    // The same label is the visible title and the row's stateDescription, so screen readers hear
    // what sighted users read.
    val label = stateLabel(state)
    Row(
        modifier = modifier.fillMaxWidth().height(112.dp)
            .clip(BentoShapes.block()).background(container)
            .semantics(mergeDescendants = false) {
                stateDescription = label
            }
            .clickable(
                interactionSource = source,
                indication = ripple(color = ink),
                enabled = state != ConnectionState.Disconnecting,
                role = Role.Button, onClickLabel = actionLabel(state),
            ) {
                // The feedback fires before onToggle, so the user feels the tap even if the toggle
                // does heavy work.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onToggle()
            }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MorphingBlob(
            progress = morph,
            brush = SolidColor(c.lime),
            shape1 = MaterialShapes.Cookie9Sided,
            shape2 = MaterialShapes.SoftBurst,
            modifier = Modifier.size(90.dp)
                .graphicsLayer {
                    rotationZ = spin + idle
                    scaleX = squash
                    scaleY = squash
                },
        ) {
            // Counter-rotate the glyph so it stays upright while the blob turns.
            Icon(
                Icons.Rounded.Lock,
                contentDescription = null,
                tint = c.ink,
                modifier = Modifier.graphicsLayer { rotationZ = -(spin + idle) },
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                label, color = ink, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 21.sp, fontWeight = FontWeight.Bold,
                ),
            )
            // When connected, the elapsed time is wrapped in ltrIsolate so digits keep their order
            // in right-to-left text. Otherwise the server name is shown, or the tap hint when
            // there is no server name.
            val detail = if (connected) {
                ltrIsolate(formatElapsed(elapsedSeconds))
            } else {
                serverName ?: tapHint(state)
            }
            Text(
                detail, color = ink.copy(alpha = 0.8f), maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = BentoType.number(15.sp),
            )
            // The extra hint line appears only when connected or busy. When disconnected, the hint
            // shows only as the detail fallback, and only if serverName is null.
            if (connected || busy) {
                Text(
                    tapHint(state),
                    color = ink.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.labelMedium, maxLines = 1,
                )
            }
        }
    }
}
