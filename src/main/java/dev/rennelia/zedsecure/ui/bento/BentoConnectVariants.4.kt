/*
 * Renders a full-width press-and-hold connect block whose colours, labels and drawing follow a
 * ConnectionState. The composable derives animated colours and labels from the state, then
 * attaches a semantics block and a pointer-input loop. The loop reads the latest state and toggle
 * callback through rememberUpdatedState and works on the same `fill` Animatable that the Canvas
 * passes to drawHold. A spinning value rotates the drawing while the state is busy and animation
 * is enabled. The text column shows elapsed time when connected, and otherwise a cancel hint, a
 * note or the server name.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_hold_connect
import dev.rennelia.zedsecure.shared.resources.bento_hold_disconnect
import dev.rennelia.zedsecure.shared.resources.bento_hold_note
import dev.rennelia.zedsecure.shared.resources.bento_tap_cancel
import dev.rennelia.zedsecure.ui.format.formatElapsed
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.stringResource

/** Press-and-hold connect block; `fill` tracks the hold progress. */
@Composable
fun BentoConnectHold(
    state: ConnectionState,
    onToggle: () -> Unit,
    animate: Boolean,
    elapsedSeconds: Int,
    serverName: String?,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val connected = state == ConnectionState.Connected

    // Each colour switches between two theme colours when `connected` flips, and
    // animateColorAsState cross-fades the change. Knob and glyph take opposite values, lime and
    // onLime, so the glyph stays in contrast with the knob behind it.
    val bg by animateColorAsState(if (connected) c.stage else c.lime, label = "hold-bg")
    val ink by animateColorAsState(if (connected) c.onStage else c.onLime, label = "hold-ink")
    val knob by animateColorAsState(if (connected) c.lime else c.onLime, label = "hold-knob")
    val glyph by animateColorAsState(if (connected) c.onLime else c.lime, label = "hold-glyph")

    // Remembered once and starting at 0, this single instance goes to both holdGesture and
    // drawHold, so the canvas reads the same value the gesture loop works on.
    val fill = remember { Animatable(0f) }
    // The spin only runs when both `animate` is true and the state is busy. Otherwise the drawing
    // is not rotated by this value.
    val turn = spinning(animate && state.busy, 1100)
    val stateLabel = stateLabel(state)
    val actionLabel = actionLabel(state)
    // Connected takes precedence over busy, so a connected state always shows the disconnect text.
    // Busy states show their state label, and everything else shows the connect text.
    val label =
        when {
            connected -> stringResource(Res.string.bento_hold_disconnect)
            state.busy -> stateLabel
            else -> stringResource(Res.string.bento_hold_connect)
        }
    // Stable across recompositions (like `fill`) so the gesture loop observes
    // the current handler and live state without pointerInput restarting.
    val currentOnToggle by rememberUpdatedState(onToggle)
    val currentState by rememberUpdatedState(state)
    val gesture =
        Modifier.semantics(mergeDescendants = true) {
            // This block uses the `state` and `onToggle` of the current composition.
            // mergeDescendants makes the whole row one accessibility node.
            holdSemantics(stateLabel, actionLabel, state, onToggle, this)
        }.pointerInput(Unit) {
            // pointerInput is keyed on Unit, so this block never restarts. It therefore reads
            // currentState and currentOnToggle, because the captured `state` and `onToggle` would
            // go stale. awaitEachGesture runs holdGesture again for every new pointer gesture.
            awaitEachGesture {
                holdGesture(haptics, scope, currentState, currentOnToggle, fill)
            }
        }

    Row(
        // Full-width 104dp pill.
        modifier = modifier.fillMaxWidth().height(104.dp).clip(BentoShapes.block)
            .background(bg).then(gesture).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(76.dp)) {
            Canvas(
                Modifier.fillMaxSize().graphicsLayer { applyTurn(turn, this) },
            ) { drawHold(connected, state, fill, c, knob, ink, this) }
            // The glyph is drawn after the Canvas, so it sits centred on top of it inside the 76dp
            // box.
            PowerGlyph(tint = glyph, size = 30.dp)
        }
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = ink, style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When connected, the second line is the elapsed-time counter instead of a hint.
            if (connected) {
                Text(
                    ltrIsolate(formatElapsed(elapsedSeconds)),
                    color = ink,
                    style = BentoType.number(26.sp),
                    maxLines = 1,
                )
            } else {
                // The busy check comes first, so the cancel hint replaces the server name while a
                // transition is running. A null serverName falls back to the note text.
                val sub =
                    when {
                        state.busy -> stringResource(Res.string.bento_tap_cancel)
                        serverName == null -> stringResource(Res.string.bento_hold_note)
                        else -> serverName
                    }
                Text(
                    sub,
                    color = ink.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
