/*
 * Draws the home screen's top chrome and holds helpers for a portal-style search animation. A
 * ConnectionState passes from PortalTopBar into StatusPill, which turns it into a label, a dot
 * colour and an optional pulse. The title counts quick taps in remembered state and fires a hidden
 * callback on the fifth. rememberPortalClock is a frame-driven seconds counter that keeps its
 * total across pauses. SearchShapes and SEARCH_STEP_SECONDS are shared constants with no behaviour
 * of their own.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.RoundedPolygon
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.app_name
import dev.rennelia.zedsecure.shared.resources.ic_description
import dev.rennelia.zedsecure.shared.resources.logs_title
import dev.rennelia.zedsecure.shared.resources.state_connected
import dev.rennelia.zedsecure.shared.resources.state_connecting
import dev.rennelia.zedsecure.shared.resources.state_disconnecting
import dev.rennelia.zedsecure.shared.resources.state_error
import dev.rennelia.zedsecure.shared.resources.state_idle
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Seven Material shapes in a fixed order, so adding or reordering entries changes any sequence
 * derived from their index.
 */
val SearchShapes: List<RoundedPolygon> = listOf(
    MaterialShapes.SoftBurst,
    MaterialShapes.Cookie9Sided,
    MaterialShapes.Pentagon,
    MaterialShapes.Pill,
    MaterialShapes.Sunny,
    MaterialShapes.Cookie4Sided,
    MaterialShapes.Oval,
)

const val SEARCH_STEP_SECONDS = 0.72f

/** Seconds elapsed while [running], continuing from the last value when restarted. */
@Composable
fun rememberPortalClock(running: Boolean): State<Float> {
    // The time is remembered, so the total survives recomposition and a pause leaves it frozen at
    // its last value.
    val time = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(running) {
        // Changing the running key cancels the previous frame loop, and returning here keeps the
        // clock stopped until running is true again.
        if (!running) return@LaunchedEffect
        // The clock resumes from the stored total and treats the first frame as zero elapsed.
        // Paused at 3.5 s, it reads 3.5 on the first frame and 4.0 half a second later.
        val base = time.floatValue
        var start = -1L
        while (true) {
            // This suspends once per frame. The loop ends only when the effect is cancelled by a
            // key change or by leaving composition.
            withInfiniteAnimationFrameNanos { frame ->
                if (start < 0L) start = frame
                time.floatValue = base + (frame - start) / 1_000_000_000f
            }
        }
    }
    return time
}

/**
 * The window applies to the gap between consecutive taps, not to the whole sequence, so five taps
 * can span close to 4.8 s.
 */
private const val PORTAL_TAPS_TO_UNLOCK = 5
private const val PORTAL_TAP_WINDOW_MS = 1200L

/**
 * Top bar: connection-state pill + title + logs shortcut. Tapping the title 5
 * times quickly calls [onSecretUnlocked]. No visual hint — a long-press haptic
 * on the final tap confirms the unlock.
 */
@Composable
fun PortalTopBar(
    state: ConnectionState,
    animate: Boolean,
    onSecretUnlocked: () -> Unit,
    onShowLogs: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // lastTapAt starts at 0, so the first tap always sees a huge gap and counts as 1.
    var taps by remember { mutableIntStateOf(0) }
    var lastTapAt by remember { mutableLongStateOf(0L) }
    val haptics = LocalHapticFeedback.current
    // A dedicated interaction source with no indication means the title shows no ripple when
    // tapped.
    val titleSource = remember { MutableInteractionSource() }
    // Taps at 0, 500, 1000, 1500 and 2000 ms count 1 through 5 and unlock on the fifth. Taps two
    // to four give a light haptic and the first gives none. A pause of 1200 ms or more restarts
    // the count at 1.
    val onTitleTap = {
        val now = System.currentTimeMillis()
        taps = if (now - lastTapAt < PORTAL_TAP_WINDOW_MS) taps + 1 else 1
        lastTapAt = now
        if (taps >= PORTAL_TAPS_TO_UNLOCK) {
            // Resetting the count means further taps must build a new run of five before the
            // callback fires again.
            taps = 0
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onSecretUnlocked()
        } else if (taps > 1) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 8.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusPill(state, animate)
        // The weighted spacer pushes the title and the logs button to the end of the row.
        Spacer(Modifier.weight(1f))
        Text(
            text = stringResource(Res.string.app_name),
            color = cs.onSurface,
            maxLines = 1,
            style = MaterialTheme.typography.titleMediumEmphasized,
            // .padding sits inside .clickable, so it also grows the tap target.
            modifier = Modifier
                .clickable(
                    interactionSource = titleSource,
                    indication = null,
                    onClick = onTitleTap,
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
        )
        IconButton(onClick = onShowLogs) {
            Icon(
                painterResource(Res.drawable.ic_description),
                contentDescription = stringResource(Res.string.logs_title),
                tint = cs.onSurfaceVariant,
            )
        }
    }
}

/**
 * Turns a connection state into a label, a colour-animated dot and a pulse that only plays during
 * connecting states.
 */
@Composable
private fun StatusPill(state: ConnectionState, animate: Boolean) {
    val cs = MaterialTheme.colorScheme
    val label = stringResource(
        when (state) {
            ConnectionState.Connected -> Res.string.state_connected
            // Reconnecting deliberately shares the connecting label, colour and pulse.
            ConnectionState.Connecting, ConnectionState.Reconnecting -> Res.string.state_connecting
            ConnectionState.Error -> Res.string.state_error
            ConnectionState.Disconnecting -> Res.string.state_disconnecting
            ConnectionState.Idle -> Res.string.state_idle
        },
    )
    val dotColor = when (state) {
        ConnectionState.Connected -> cs.primary
        ConnectionState.Connecting, ConnectionState.Reconnecting -> cs.tertiary
        ConnectionState.Error -> cs.error
        else -> cs.outline
    }
    val dot by animateColorAsState(
        dotColor,
        MaterialTheme.motionScheme.defaultEffectsSpec(),
        label = "status-dot",
    )
    val pulsing = state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    // The pulse scales from 1 to 1.7 over 520 ms and then reverses, a 1040 ms cycle. Otherwise a
    // constant 1f state is used, so both branches return a State<Float>.
    val dotScale = if (pulsing && animate) {
        rememberInfiniteTransition(label = "status-pulse").animateFloat(
            1f,
            1.7f,
            infiniteRepeatable(tween(520), RepeatMode.Reverse),
            label = "status-pulse",
        )
    } else {
        remember { mutableFloatStateOf(1f) }
    }
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .graphicsLayer {
                        scaleX = dotScale.value
                        scaleY = dotScale.value
                    }
                    .clip(CircleShape)
                    .background(dot),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = label,
                color = cs.onSurface,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
