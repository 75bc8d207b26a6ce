/*
 * The Bento connect styles besides the slide bar and the button, in one file: Morph (a morphing
 * blob tile), Rail (a pill switch), Hold (press and hold while a ring fills) and Tile (a tall
 * motif tile), with the helpers they share: the busy flag, the tap hint, the power glyph, the
 * spinning angle, the hold gesture, the rail track and the drawing of the hold ring and the wave.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_hold_connect
import dev.rennelia.zedsecure.shared.resources.bento_hold_disconnect
import dev.rennelia.zedsecure.shared.resources.bento_hold_note
import dev.rennelia.zedsecure.shared.resources.bento_tap_cancel
import dev.rennelia.zedsecure.shared.resources.bento_tap_connect
import dev.rennelia.zedsecure.shared.resources.bento_tap_disconnect
import dev.rennelia.zedsecure.shared.resources.ic_fill_power
import dev.rennelia.zedsecure.ui.components.MorphingBlob
import dev.rennelia.zedsecure.ui.format.formatElapsed
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** VPN is actively dialling. */
private val ConnectionState.busy: Boolean
    get() = this == ConnectionState.Connecting || this == ConnectionState.Reconnecting

private const val HOLD_MS = 650 // press-and-hold duration in ms

@Composable
private fun tapHint(state: ConnectionState): String = stringResource(
    when {
        // Busy is checked before Connected, so both dialling states offer cancel, and any state
        // that is neither busy nor Connected falls through to the connect hint.
        state.busy -> Res.string.bento_tap_cancel
        state == ConnectionState.Connected -> Res.string.bento_tap_disconnect
        else -> Res.string.bento_tap_connect
    },
)

// ── Shared: power glyph ───────────────────────────────────────────────────────

@Composable
private fun PowerGlyph(tint: Color, size: Dp) {
    // A null contentDescription means accessibility services skip the icon.
    Icon(
        painter = painterResource(Res.drawable.ic_fill_power),
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = tint,
    )
}

// ── Shared: spinning angle (active only) ──────────────────────────────────────

@Composable
private fun spinning(active: Boolean, millis: Int): Float {
    // Returning early means no infinite transition exists while inactive. Reactivating creates a
    // new one, which starts again from 0.
    if (!active) return 0f
    // With millis = 1000 and linear easing, the angle is 180f at 500 ms, then jumps back to 0
    // after 360.
    val t = rememberInfiniteTransition(label = "connect-spin")
    val rot by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(millis, easing = LinearEasing), RepeatMode.Restart),
        label = "connect-spin-turn",
    )
    return rot
}

/*
 * Draws a tappable 112dp connect tile whose colors, blob shape, rotation and text follow the
 * connection state. The state feeds several animated values: the container and text colors
 * cross-fade, a spring moves the blob between two shapes, and two spinning angles are added into
 * one rotation. One interaction source serves both the click and the pressed state, so a press
 * shrinks the blob while it is held. A tap plays haptic feedback and then calls onToggle. The text
 * column shows the state label, a detail line, and a tap hint when connected or busy.
 */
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
    val busy = state.busy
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
            shapeA = MaterialShapes.Cookie9Sided,
            shapeB = MaterialShapes.SoftBurst,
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

/*
 * Draws the connect control as a tall pill switch. The connection state decides whether the thumb
 * rests at the leading or trailing end, and animated colours plus a springy 0-to-1 travel fraction
 * carry it between them. The same state picks the rail text: the session timer when connected, the
 * state label while busy, and a tap hint otherwise. It also sets the accessibility labels. Taps
 * reach onToggle through both a semantics click action and a haptic clickable. While busy, with
 * animate set, the thumb's loader glyph rotates.
 */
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
                    style = BentoType.rowTitle,
                    color = c.onLime,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(14.dp))
                // The icon carries the action as its description, and it is merged into the rail's
                // single semantics node.
                Icon(
                    imageVector = if (on) Icons.Rounded.Check else Icons.Rounded.Bolt,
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
                    imageVector = Icons.Rounded.Autorenew,
                    contentDescription = null,
                    tint = glyphColor,
                    modifier = Modifier.size(28.dp).graphicsLayer { rotationZ = phase * 360f },
                )
            } else {
                // When idle, the thumb shows the same check or zap icon as the text row, tinted
                // with glyphColor.
                Icon(
                    imageVector = if (on) Icons.Rounded.Check else Icons.Rounded.Bolt,
                    contentDescription = null,
                    tint = glyphColor,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
    }
}

/*
 * Renders a full-width press-and-hold connect block whose colours, labels and drawing follow a
 * ConnectionState. The composable derives animated colours and labels from the state, then
 * attaches a semantics block and a pointer-input loop. The loop reads the latest state and toggle
 * callback through rememberUpdatedState and works on the same `fill` Animatable that the Canvas
 * passes to drawHold. A spinning value rotates the drawing while the state is busy and animation
 * is enabled. The text column shows elapsed time when connected, and otherwise a cancel hint, a
 * note or the server name.
 */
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
    val inkState = animateColorAsState(if (connected) c.onStage else c.onLime, label = "hold-ink")
    val ink by inkState
    val knob = animateColorAsState(if (connected) c.lime else c.onLime, label = "hold-knob")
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
    val currentOnToggle = rememberUpdatedState(onToggle)
    val currentState = rememberUpdatedState(state)
    val gesture =
        Modifier.semantics(mergeDescendants = true) {
            // This block uses the `state` and `onToggle` of the current composition.
            // mergeDescendants makes the whole row one accessibility node.
            holdSemantics(stateLabel, actionLabel, state, onToggle)
        }.pointerInput(Unit) {
            // pointerInput is keyed on Unit, so this block never restarts. It therefore reads
            // currentState and currentOnToggle, because the captured `state` and `onToggle` would
            // go stale. awaitEachGesture runs holdGesture again for every new pointer gesture.
            awaitEachGesture {
                bentoConnectHoldGesture(haptics, scope, currentState, currentOnToggle, fill)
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
                Modifier.fillMaxSize().graphicsLayer { turnLayer(turn, this) },
            ) { drawHoldCanvas(connected, state, fill, c, knob, inkState, this) }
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

/*
 * Draws the connection tile as one clickable box whose colours, badge shape and text all follow
 * the ConnectionState passed in. Colours and the morph progress animate toward targets chosen by
 * whether the state is Connected. A spin value runs only while animation is allowed and the state
 * is busy. A press flag from a shared interaction source drives a small squash. A tap calls
 * onToggle after the haptic, and the tile keeps no connection logic, so the caller must supply new
 * state, elapsedSeconds and serverName for anything to change.
 */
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
            .clip(BentoShapes.tile(prominent = true))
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

/*
 * Draws the track of a slide-to-connect rail and provides small helpers that read Compose State
 * holders, set accessibility semantics and rotate a graphics layer. railContent picks either a
 * wave canvas or a status label for the track. It then places a circular thumb whose horizontal
 * offset scales with a travel fraction. The semantics helper exposes the control as a button whose
 * click action does nothing while the connection is disconnecting.
 */
/**
 * Content of the slide rail track. When the connection is on and the wave
 * preference is enabled, a wave is drawn across the track; otherwise a
 * single-line bold status label sits in the centre. A 64dp circular thumb,
 * holding a 28dp power glyph, is offset from the start of the track by the
 * travel fraction of the remaining width.
 */
@Composable
private fun BoxWithConstraintsScope.railContent(
    on: Boolean,
    phase: Float,
    c: BentoColors,
    state: ConnectionState,
    text: String,
    travel: State<Float>,
    thumb: State<Color>,
    glyph: State<Color>,
) {
    val thumbDp = 64.dp
    // This is the distance the thumb can slide. It is clamped at zero so a track narrower than the
    // 64dp thumb yields no offset instead of a negative one. For example, a 300dp track gives
    // 236dp of travel.
    val travelDp = (maxWidth - thumbDp).coerceAtLeast(0.dp)
    // The wave is shown only when the connection is on and the wave preference is set. When the
    // connection is off, the text label is always used.
    val reduced = if (on) Bento.prefs.wave else false
    if (reduced) {
        // The 74dp horizontal padding keeps the wave clear of the 64dp thumb at both ends of the
        // track.
        Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 74.dp)) {
            drawWave(phase, c, state)
        }
    } else {
        val s = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        val color = if (on) c.onLime else c.muted
        Text(
            text = text,
            style = s,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
        )
    }
    // The thumb's offset is travelDp times the travel fraction. With 236dp of travel and
    // a fraction of 0.5, the thumb sits 118dp from the start edge.
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .offset(x = travelDp * travel.value)
            .size(thumbDp)
            .clip(CircleShape)
            .background(thumb.value),
        contentAlignment = Alignment.Center,
    ) {
        PowerGlyph(tint = glyph.value, size = 28.dp)
    }
}
private fun holdContainerColor(container: State<Color>): Color = container.value
private fun holdInkColor(ink: State<Color>): Color = ink.value
private fun holdKnobFillColor(knobFill: State<Color>): Color = knobFill.value
private fun holdGlyphColor(glyph: State<Color>): Color = glyph.value

private fun holdToggle(toggle: State<() -> Unit>): () -> Unit = toggle.value

private fun holdCurrent(current: State<ConnectionState>): ConnectionState = current.value
private fun SemanticsPropertyReceiver.holdSemantics(label: String, action: String, state: ConnectionState, onToggle: () -> Unit) {
    role = Role.Button
    stateDescription = label
    onClick(label = action) {
        // The lambda returns true in every case, so the click is reported as handled even when the
        // toggle is skipped during Disconnecting.
        if (state != ConnectionState.Disconnecting) onToggle()
        true
    }
}
private fun GraphicsLayerScope.rotateLayer(turn: Float) {
    // The turn value is assigned directly to rotationZ, which Compose reads as degrees around the
    // layer's pivot.
    rotationZ = turn
}

/*
 * Draws parts of a hold-to-disconnect control in Compose: a canvas routine paints a knob disc, a
 * faint track ring and a progress arc, and small helpers set graphics-layer scale, rotation and an
 * accessibility state description. The arc's sweep comes from the connected flag, the busy state
 * or the current value of the fill Animatable, so the arc only grows while something animates
 * fill. turnLayer and reverseTurnLayer apply opposite angles, so a glyph inside a spinning
 * container stays upright.
 */
// ═══════════════════════════════════════════════════════════════════════
// Hold-to-Disconnect
//
// A ring is wound around a filled knob. Connected: the ring loops fully in lime.
// Busy: a fixed 90° arc. Otherwise: the arc follows the hold progress in [fill].
// ═══════════════════════════════════════════════════════════════════════

private fun drawHoldCanvas(
    connected: Boolean, state: ConnectionState, fill: Animatable<Float, AnimationVector1D>, c: BentoColors,
    knobFill: State<Color>, ink: State<Color>,
    canvas: androidx.compose.ui.graphics.drawscope.DrawScope,
) { with(canvas) {
                                // Stroke width in pixels, shared by the disc radius, the track and
                                // the progress arc so all three line up.
                                val stroke = 6.dp.toPx()
                                // A Stroke is centered on its path, so insetting by half the width
                                // keeps the ring's outer edge inside the canvas instead of
                                // clipped.
                                val inset = stroke / 2f
                                // On a 100px canvas with a 6px stroke the arcs sit at (3,3) with
                                // size 94, centered at radius 47 with an inner edge at 44, which
                                // is exactly the knob radius 50 - 6.
                                val arcSize = Size(size.width - stroke, size.height - stroke)

                                // A filled knob disc inside the ring.
                                drawCircle(
                                    color = knobFill.value,
                                    radius = size.minDimension / 2f - stroke,
                                )
                                // A faint full ring in the ink color as the track.
                                drawArc(
                                    color = ink.value.copy(alpha = 0.22f), startAngle = 0f, sweepAngle = 360f,
                                    useCenter = false,
                                    topLeft = Offset(inset, inset), size = arcSize,
                                    style = Stroke(width = stroke),
                                )

                                // The wind: connected = full lime loop; busy = fixed 90° arc;
                                // otherwise = the press-and-hold progress.
                                val sweep = when {
                                    // Checked first, so a connected state shows the full loop even
                                    // if busy is also set.
                                    connected -> 360f
                                    // A busy state ignores fill entirely. Otherwise fill 0.5 gives
                                    // a 180° sweep.
                                    state.busy -> 90f
                                    else -> 360f * fill.value
                                }
                                // Skips the arc when the sweep is zero or negative, as with fill
                                // at rest.
                                if (sweep > 0f) {
                                    // -90° starts at twelve o'clock, and a positive sweep runs
                                    // clockwise.
                                    drawArc(
                                        color = if (connected) c.lime else ink.value,
                                        startAngle = -90f, sweepAngle = sweep, useCenter = false,
                                        topLeft = Offset(inset, inset), size = arcSize,
                                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                                    )
                                }
} }

/** Scales the tile's layer by the press squash. */
private fun squashLayer(squash: Float, layer: androidx.compose.ui.graphics.GraphicsLayerScope) { with(layer) {
        // One value drives both axes, so 0.95 shrinks the tile uniformly by 5% around the layer's
        // default center origin.
        scaleX = squash; scaleY = squash
    } }
private fun describeState(label: String, semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver) { with(semantics) {
        // Screen readers announce this label as the node's current state.
        stateDescription = label
    } }

/** Rotates the layer by [turn]. */
private fun turnLayer(turn: Float, layer: androidx.compose.ui.graphics.GraphicsLayerScope) { with(layer) {
                            // rotationZ is in degrees around the layer's center.
                            rotationZ = turn
                        } }
private fun reverseTurnLayer(turn: Float, layer: androidx.compose.ui.graphics.GraphicsLayerScope) { with(layer) {
                            // The negated angle cancels an outer turnLayer rotation of the same
                            // value.
                            rotationZ = -turn
                        } }

/** Content of the morphing blob: the power glyph, counter-rotated by [turn]. */
@Composable
private fun BoxScope.MorphingBlobContent(turn: Float, badgeInk: State<Color>) {
                                // The counter-rotating box wraps the 26dp power glyph, tinted with
                                // the current badge ink.
                                Box(
                                    modifier = Modifier.graphicsLayer { reverseTurnLayer(turn, this) },
                                    contentAlignment = Alignment.TopStart,
                                ) { PowerGlyph(badgeInk.value, 26.dp) }
                            }

/*
 * Provides the modifiers and drawing for a morphing connect button and its rail: accessibility
 * semantics, a squashing and spinning blob layer, an upright power glyph, and a sine wave stroke.
 * The blob layer and the glyph take the same turn and drift, so the glyph's negated rotation
 * cancels the blob's spin. The wave's phase shifts the crest along one period.
 */
/** Announces the current connection label as the button's state. */
private fun morphSemantics(label: String): Modifier =
    Modifier.semantics {
        stateDescription = label
    }

/** Squashes the blob on press and spins it by the current turn plus drift. */
private fun blobLayer(turn: Float, drift: Float, squash: State<Float>): Modifier =
    Modifier.graphicsLayer {
        // The same factor goes to both axes, so the blob scales evenly; squash is read inside the
        // layer lambda, not at the call site.
        scaleX = squash.value
        scaleY = squash.value
        // Turn and drift add as degrees of rotation.
        rotationZ = turn + drift
    }

/** Counter-rotates the glyph so it stays upright while the blob spins. */
@Composable
private fun BoxScope.MorphingBlobGlyph(turn: Float, drift: Float, c: BentoColors) {
    Box(
        Modifier.graphicsLayer { rotationZ = -(turn + drift) },
    ) {
        PowerGlyph(tint = c.onLime, size = 34.dp)
    }
}

/** Switch semantics for the rail; toggling is ignored while disconnecting. */
private fun railSemantics(label: String, action: String, state: ConnectionState, onToggle: () -> Unit): Modifier =
    Modifier.semantics {
        role = Role.Switch
        stateDescription = label
        onClick(label = action) {
            // Returns true even when the toggle is skipped, so the action still counts as handled.
            if (state != ConnectionState.Disconnecting) onToggle()
            true
        }
    }

/** A horizontally shifted sine crest for the rail. */
private fun DrawScope.drawWave(phase: Float, c: BentoColors, state: ConnectionState) {
    val midHeight = size.height / 2f
    val amp = 6.dp.toPx()
    val period = 30.dp.toPx()
    // The shift is the phase times the period, so a phase of 0.25 moves the crest a quarter period
    // and the start sits at midHeight plus amp.
    val shift = phase * period
    val step = 2f
    val path = Path().apply {
        moveTo(0f, midHeight + amp * sin(2 * PI.toFloat() * shift / period).toFloat())
        var x = 0f
        while (x < size.width) {
            // Capping x puts the last point exactly on the right edge; with a width of 101 px, the
            // final step goes from 100 to 101.
            x = (x + step).coerceAtMost(size.width)
            lineTo(x, midHeight + amp * sin(2 * PI.toFloat() * (x + shift) / period).toFloat())
        }
    }
    val stroke = 4.dp.toPx()
    // A busy state dims the stroke to 0.55 alpha.
    val ink = c.onLime.copy(alpha = if (state.busy) 0.55f else 0.9f)
    drawPath(
        path,
        ink,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/*
 * Handles one press on the connect control: presses are ignored while Disconnecting, a non-busy
 * state needs a hold until the fill completes, and a busy state toggles on a plain tap.
 */
internal suspend fun AwaitPointerEventScope.bentoConnectHoldGesture(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    current: State<ConnectionState>,
    toggle: State<() -> Unit>,
    fill: Animatable<Float, AnimationVector1D>,
) {
    awaitFirstDown(requireUnconsumed = false)
    if (current.value == ConnectionState.Disconnecting) return
    if (!current.value.busy) {
        val run = scope.launch { bentoConnectHoldRun(fill, haptics, toggle) }
        waitForUpOrCancellation()
        // Still active means the finger lifted before the fill finished, so the toggle never ran.
        if (run.isActive) {
            run.cancel()
            scope.launch { bentoConnectHoldFillAnimation(fill) }
        } else {
            // The run finished and already toggled, so the full fill is cleared instantly.
            scope.launch { bentoConnectHoldFillSnap(fill) }
        }
    } else {
        val up = waitForUpOrCancellation()
        // Null means the press was cancelled rather than released, so nothing toggles.
        if (up != null) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            toggle.value.invoke()
        }
    }
}

/*
 * Runs one full hold: restart the fill at zero, fill it linearly over 650 ms, then give a
 * long-press buzz and call the toggle.
 */
internal suspend fun bentoConnectHoldRun(
    fill: Animatable<Float, AnimationVector1D>,
    haptics: HapticFeedback,
    toggle: State<() -> Unit>,
) {
    fill.snapTo(0f)
    fill.animateTo(1f, tween(650, easing = LinearEasing))
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // Reached only if the fill was not cancelled first, and reads toggle.value now to use the
    // latest callback.
    toggle.value.invoke()
}

/*
 * Springs the hold-to-connect fill back to empty with a stiff spring when a press ends early.
 */
internal suspend fun bentoConnectHoldFillAnimation(
    fill: Animatable<Float, AnimationVector1D>,
) {
    fill.animateTo(0f, spring(stiffness = 1500f))
}

/*
 * Empties the hold fill at once, with no animation, after a completed hold.
 */
internal suspend fun bentoConnectHoldFillSnap(fill: Animatable<Float, AnimationVector1D>) {
    fill.snapTo(0f)
}
