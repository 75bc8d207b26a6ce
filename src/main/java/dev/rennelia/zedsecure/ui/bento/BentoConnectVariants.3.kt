/*
 * Draws the connect control as a tall pill switch. The connection state decides whether the thumb
 * rests at the leading or trailing end, and animated colours plus a springy 0-to-1 travel fraction
 * carry it between them. The same state picks the rail text: the session timer when connected, the
 * state label while busy, and a tap hint otherwise. It also sets the accessibility labels. Taps
 * reach onToggle through both a semantics click action and a haptic clickable. While busy, with
 * animate set, the thumb's loader glyph rotates.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.format.formatElapsed

/**
 * A tall pill rail — a real switch. The thumb slides between the two ends as track colours ease:
 * when off the thumb sits at the leading end on a surface track; when on it slides to the trailing end
 * on a lime track. While busy (and [animate] is set) the glyph in the thumb spins.
 *
 * [elapsedSeconds] is the session timer shown as the rail text while connected.
 */
@Composable
fun BentoConnectRail(
    state: ConnectionState,
    onToggle: () -> Unit,
    animate: Boolean,
    elapsedSeconds: Int,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    val haptics = LocalHapticFeedback.current
    // Any busy state counts as on, so the thumb already sits at the trailing end while a
    // transition is in progress.
    val on = state == ConnectionState.Connected || state.busy

    val trackColor by animateColorAsState(
        targetValue = if (on) c.lime else c.surface2,
        label = "rail-track",
    )
    val thumbColor by animateColorAsState(
        targetValue = if (on) c.onLime else c.lime,
        label = "rail-thumb",
    )
    // The glyph colour is the inverse of the thumb colour, so the icon stays visible against the
    // thumb in both states.
    val glyphColor by animateColorAsState(
        targetValue = if (on) c.lime else c.onLime,
        label = "rail-glyph",
    )
    // travel scales thumbOffset below. With a damping ratio under 1 the spring overshoots slightly
    // past each end before settling.
    val travel by animateFloatAsState(
        targetValue = if (on) 1f else 0f,
        // A springy travel so the thumb glides end-to-end.
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 400f),
        label = "rail-travel",
    )
    // Spin angle as a fraction of a full turn.
    val phase = spinning(animate && state.busy, 900) / 360f

    val label = stateLabel(state)
    val action = actionLabel(state)
    // Connected is checked before busy, so a connected state always shows the timer rather than
    // its label.
    val text = when {
        state == ConnectionState.Connected -> formatElapsed(elapsedSeconds)
        state.busy -> label
        else -> tapHint(state)
    }

    // BoxWithConstraints is needed so maxWidth can size the thumb's travel.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(80.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(trackColor)
            .semantics(mergeDescendants = true) {
                stateDescription = label
                toggleableState = ToggleableState(state == ConnectionState.Connected)
                // Returning true tells the accessibility framework the click was handled.
                onClick(label = action) {
                    onToggle()
                    true
                }
            }
            .clickable(
                enabled = state != ConnectionState.Disconnecting,
                onClickLabel = action,
                role = Role.Switch,
            ) {
                // The clickable is disabled while Disconnecting, so neither the haptic nor
                // onToggle fires then.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onToggle()
            }
            .padding(8.dp),
    ) {
        val thumbSize = 64.dp
        val inset = 8.dp
        val stroke = 2.dp
        val railWidth = maxWidth
        // maxWidth is measured inside the 8dp padding, and inset is subtracted again on both
        // sides. For example, a 360dp rail gives 344dp, then 344 - 64 - 16 = 264dp of travel at
        // travel = 1. The coercion keeps a very narrow rail from producing a negative offset.
        val thumbOffset = (railWidth - thumbSize - inset * 2).coerceAtLeast(0.dp) * travel

        // While off: thumb leading, label+hint reach rightward. While on: thumb trailing, label+hint
        // reach leftward.
        val labelAlignment = if (on) Alignment.CenterStart else Alignment.CenterEnd
        // The side where the thumb rests reserves thumbSize + 16dp, so the text and icon never sit
        // underneath the thumb.
        val textPadding = if (on) {
            Modifier.padding(start = 14.dp, end = thumbSize + 16.dp)
        } else {
            Modifier.padding(start = thumbSize + 16.dp, end = 14.dp)
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = labelAlignment) {
            Row(
                modifier = Modifier.height(20.dp).then(textPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The small dot appears only when fully connected, not while busy.
                if (state == ConnectionState.Connected) {
                    Box(
                        modifier = Modifier.size(6.dp).background(c.onLime, CircleShape),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // weight with fill = false lets long text shrink within the row instead of pushing
                // the trailing icon out.
                BentoText(
                    text = text,
                    style = Bento.type.railLabel,
                    color = c.onLime,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(14.dp))
                // The icon carries the action as its description, and it is merged into the rail's
                // single semantics node.
                Icon(
                    imageVector = if (on) Lucide.Check else Lucide.Zap,
                    contentDescription = action,
                    tint = c.onLime,
                    modifier = Modifier.size(26.dp),
                )
            }
        }

        // The thumb is anchored at CenterStart and moved by thumbOffset. Its border is zero-width
        // and transparent when off.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = thumbOffset)
                .size(thumbSize)
                .background(thumbColor, CircleShape)
                .border(if (on) stroke else 0.dp, if (on) c.onLime else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // phase is a fraction of a turn, so multiplying by 360 turns it back into degrees for
            // rotationZ.
            if (state.busy) {
                Icon(
                    imageVector = Lucide.Loader2,
                    contentDescription = null,
                    tint = glyphColor,
                    modifier = Modifier.size(28.dp).graphicsLayer { rotationZ = phase * 360f },
                )
            } else {
                // When idle, the thumb shows the same check or zap icon as the text row, tinted
                // with glyphColor.
                Icon(
                    imageVector = if (on) Lucide.Check else Lucide.Zap,
                    contentDescription = null,
                    tint = glyphColor,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
    }
}
