/*
 * Draws the connection tile as one clickable box whose colours, badge shape and text all follow
 * the ConnectionState passed in. Colours and the morph progress animate toward targets chosen by
 * whether the state is Connected. A spin value runs only while animation is allowed and the state
 * is busy. A press flag from a shared interaction source drives a small squash. A tap calls
 * onToggle after the haptic, and the tile keeps no connection logic, so the caller must supply new
 * state, elapsedSeconds and serverName for anything to change.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.components.MorphingBlob
import dev.rennelia.zedsecure.ui.format.formatElapsed
import dev.rennelia.zedsecure.ui.format.ltrIsolate

/**
 * The connection tile: stage colour at rest, lime while connected. It shows the state label, the
 * live elapsed time or the next action, a hint or the server name, and a morphing badge that spins
 * while the tunnel is busy.
 */
@Suppress("FunctionName")
@Composable
fun BentoConnectTile(
    state: ConnectionState,
    onToggle: () -> Unit,
    animate: Boolean,
    elapsedSeconds: Int,
    serverName: String?,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    // A firm long-press haptic on every tap of the tile.
    val haptics = LocalHapticFeedback.current
    // Every colour and morph target keys off this one flag, so all non-Connected states, busy or
    // not, share the resting look.
    val connected = state == ConnectionState.Connected
    val container by animateColorAsState(if (connected) c.lime else c.stage, label = "tile-bg")
    val ink by animateColorAsState(if (connected) c.onLime else c.onStage, label = "tile-ink")
    // The badge colours invert on connect: a lime blob with an onLime dot at rest, an onLime blob
    // with a lime dot when connected, so the blob never matches the lime container.
    val badge by animateColorAsState(if (connected) c.onLime else c.lime, label = "tile-badge")
    val badgeInk by animateColorAsState(if (connected) c.lime else c.onLime, label = "tile-badge-ink")
    // The damping ratio of 0.55 is below 1, so the progress briefly overshoots past its target
    // before settling, giving the morph a bounce.
    val morph by animateFloatAsState(
        if (connected) 1f else 0f,
        spring(dampingRatio = 0.55f, stiffness = 200f),
        label = "tile-morph",
    )
    // The turn value drives rotationZ on the badge. It only spins while animate is true and
    // state.busy, so animate = false stops it.
    val turn = spinning(animate && state.busy, 1800)

    // The same source goes to clickable below, which is how the press flag here follows touches on
    // the tile.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // While pressed the tile scales to 0.97, so the 132dp height draws at about 128dp.
    // graphicsLayer scales only drawing, so layout and neighbours stay put.
    val squash by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.55f),
        label = "tile-press",
    )
    val label = stateLabel(state)

    // Scale comes before clip so the shape shrinks with the tile, and background comes after clip
    // so colour stays inside it. Padding comes last, so the tap area covers the whole tile.
    // Clicking is disabled only during Disconnecting, which also stops the ripple and squash.
    Box(
        modifier = modifier
            .fillMaxWidth().height(132.dp)
            .graphicsLayer { scaleX = squash; scaleY = squash }
            .clip(BentoShapes.tile(hero = true))
            .background(container)
            // Faint flower motif drawn behind the content.
            .bentoMotif(
                MaterialShapes.Flower, ink, size = 190.dp, rotationDegrees = 18f,
                enabled = Bento.prefs.motifs, opacity = 0.09f,
            )
            .semantics { contentDescription = label }
            .clickable(
                interactionSource = source,
                indication = ripple(color = ink),
                enabled = state != ConnectionState.Disconnecting,
                onClickLabel = actionLabel(state),
                role = Role.Button,
            ) { haptics.performHapticFeedback(HapticFeedbackType.LongPress); onToggle() }
            .padding(18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 72dp end padding keeps the text clear of the 64dp badge at TopEnd, leaving an 8dp
        // gap.
        Column(modifier = Modifier.align(Alignment.TopStart).padding(end = 72.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Single-line state name.
            Text(label, style = BentoType.caption, color = ink.copy(alpha = 0.8f), maxLines = 1)
            // When connected, the elapsed time is shown. Every other state shows the action label,
            // the same string clickable gets as onClickLabel.
            if (connected) {
                Text(
                    ltrIsolate(formatElapsed(elapsedSeconds)),
                    color = ink,
                    style = BentoType.number(40.sp),
                    maxLines = 1,
                )
            } else {
                Text(
                    actionLabel(state),
                    style = BentoType.title(34.sp),
                    color = ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The server name shows only when the tile is neither connected nor busy and the name is
        // non-null. Otherwise, including a null serverName, tapHint is shown.
        Text(
            if (!connected && !state.busy) serverName ?: tapHint(state) else tapHint(state),
            style = MaterialTheme.typography.bodyMedium,
            color = ink.copy(alpha = 0.8f),
            maxLines = 1,
            // One line, ellipsised, for long server names.
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.BottomStart).padding(end = 72.dp),
        )
        // The morphing blob as readiness badge: spins while the tunnel works, morphs once connected.
        MorphingBlob(
            progress = morph,
            brush = SolidColor(badge),
            modifier = Modifier.align(Alignment.TopEnd).size(64.dp).graphicsLayer { rotationZ = turn },
            shapeA = MaterialShapes.Clover4Leaf,
            shapeB = MaterialShapes.Cookie6Sided,
        ) {
            // The dot rotates by -turn, cancelling the blob's rotation so its net rotation is
            // zero.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(12.dp)
                    .graphicsLayer { rotationZ = -turn }
                    .background(badgeInk, CircleShape),
            )
        }
    }
}
