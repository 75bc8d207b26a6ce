/*
 * Renders the connect control for a connection state and picks one of several styles from the
 * Bento connect preference. The slider style keeps a knob position from 0 to 1 in a shared float
 * state. Drag, tap and state changes all drive that position, and each new settle animation
 * cancels the previous one through a single job holder. When the wave preference is on, the knob
 * rides a sine line whose wavelength fits a whole number of half waves across the travel. The
 * button style is a plain tap card that uses the same state and action labels.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.BentoConnect
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_cancel
import dev.rennelia.zedsecure.shared.resources.action_connect
import dev.rennelia.zedsecure.shared.resources.action_disconnect
import dev.rennelia.zedsecure.shared.resources.bento_slide_off
import dev.rennelia.zedsecure.shared.resources.bento_slide_on
import dev.rennelia.zedsecure.shared.resources.bento_slide_retry
import dev.rennelia.zedsecure.shared.resources.bento_tap_cancel
import dev.rennelia.zedsecure.shared.resources.ic_fill_power
import dev.rennelia.zedsecure.shared.resources.state_connected
import dev.rennelia.zedsecure.shared.resources.state_connecting
import dev.rennelia.zedsecure.shared.resources.state_disconnecting
import dev.rennelia.zedsecure.shared.resources.state_error
import dev.rennelia.zedsecure.shared.resources.state_idle
import dev.rennelia.zedsecure.shared.resources.state_reconnecting
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Fraction of the knob's travel that a drag must pass to count as a toggle, measured from the end
 * where the knob started.
 */
private const val THRESHOLD = 0.72f
/**
 * Peak vertical offset of the wave line and of the knob that rides it.
 */
private val WAVE_AMP = 4.5.dp
/**
 * Wavelength the wave aims for; waveLength adjusts it so the wave fits the actual travel.
 */
private val WAVE_LENGTH = 32.dp

/**
 * The connect control, in the style selected in the [BentoConnect] preference.
 */
@Composable
fun BentoConnectControl(
    state: ConnectionState,
    onToggle: () -> Unit,
    animate: Boolean,
    modifier: Modifier = Modifier,
    elapsedSeconds: Int = 0,
    serverName: String? = null,
) {
    // The Slide and Button styles receive neither elapsedSeconds nor serverName; only the other
    // styles are passed them.
    when (Bento.prefs.connect) {
        BentoConnect.Slide -> BentoConnectBar(state, onToggle, animate, modifier)
        BentoConnect.Button -> BentoConnectButton(state, onToggle, modifier)
        BentoConnect.Morph -> BentoConnectMorph(state, onToggle, animate, elapsedSeconds, serverName, modifier)
        BentoConnect.Rail -> BentoConnectRail(state, onToggle, animate, elapsedSeconds, modifier)
        BentoConnect.Hold -> BentoConnectHold(state, onToggle, animate, elapsedSeconds, serverName, modifier)
        BentoConnect.Tile -> BentoConnectTile(state, onToggle, animate, elapsedSeconds, serverName, modifier)
    }
}

/**
 * Maps every ConnectionState to its readout string; the when is exhaustive, so a new state must be
 * added here.
 */
@Composable
fun stateLabel(state: ConnectionState): String = stringResource(
    when (state) {
        ConnectionState.Connected -> Res.string.state_connected
        ConnectionState.Connecting -> Res.string.state_connecting
        ConnectionState.Reconnecting -> Res.string.state_reconnecting
        ConnectionState.Disconnecting -> Res.string.state_disconnecting
        ConnectionState.Error -> Res.string.state_error
        ConnectionState.Idle -> Res.string.state_idle
    },
)

/**
 * Names the action a tap would take: Connected disconnects, both busy states cancel, and Idle,
 * Error and Disconnecting all fall to connect.
 */
@Composable
fun actionLabel(state: ConnectionState): String = stringResource(
    when (state) {
        ConnectionState.Connected -> Res.string.action_disconnect
        ConnectionState.Connecting, ConnectionState.Reconnecting -> Res.string.action_cancel
        else -> Res.string.action_connect
    },
)

/**
 * The bento connect slider. The knob rests at the end while connected or busy. Dragging past
 * [THRESHOLD] toggles; releasing early springs back. Tapping nudges the knob as a hint. Tapping
 * while busy (Connecting/Reconnecting) cancels.
 */
@Composable
fun BentoConnectBar(
    state: ConnectionState,
    onToggle: () -> Unit,
    animate: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Busy means a connection attempt is in progress; while busy, drag is disabled and a tap
    // cancels instead of nudging.
    val busy = state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    // While busy the knob rests at the end, as when connected.
    val isEngaged = busy || state == ConnectionState.Connected
    // While disconnecting, drag, tap and the accessibility click do nothing.
    val isLocked = state == ConnectionState.Disconnecting

    // The resting end of the slider: 1 for engaged states and 0 otherwise. Drag thresholds and the
    // tap nudge are measured from it.
    val rest = if (isEngaged) 1f else 0f
    // Holds the knob position in travel fractions, 0 to 1. It is remembered once, so later state
    // changes move it only by animation, never by re-initialising it.
    val position = remember { mutableFloatStateOf(rest) }
    // Holds the one running settle or nudge animation, so a new animation, or the start of a drag,
    // can cancel it before taking over the position.
    val settleJob = remember { mutableStateOf<Job?>(null) }
    // Set true for the length of a drag, so the rest-change effect won't spring the knob out from
    // under the finger.
    val dragging = remember { mutableStateOf(false) }

    // Runs again whenever the resting end flips. If a drag is in progress it skips, because
    // onDragStopped settles the knob itself when the finger lifts.
    LaunchedEffect(rest) {
        if (dragging.value) return@LaunchedEffect
        // Launches in the composable's own scope rather than the effect's, so the job lives in
        // settleJob and is cancelled only through it.
        settleTo(scope, settleJob, position, rest)
    }

    // The hint tells the user what gesture applies in this state: tap to cancel while busy,
    // otherwise slide off, retry or on.
    val hint = when {
        busy -> stringResource(Res.string.bento_tap_cancel)
        state == ConnectionState.Connected -> stringResource(Res.string.bento_slide_off)
        state == ConnectionState.Error -> stringResource(Res.string.bento_slide_retry)
        else -> stringResource(Res.string.bento_slide_on)
    }
    val stateText = stateLabel(state)
    val actionText = actionLabel(state)
    // The dot colour fades between states. Busy uses the connected colour at partial alpha, and
    // Idle and Disconnecting use a faint content colour.
    val dotColor by animateColorAsState(
        targetValue = when (state) {
            ConnectionState.Connected -> c.stage
            ConnectionState.Connecting, ConnectionState.Reconnecting -> c.stage.copy(alpha = 0.65f)
            ConnectionState.Error -> c.bad
            else -> c.onLime.copy(alpha = 0.4f)
        },
        label = "connect-dot",
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(BentoShapes.block())
            .background(c.lime)
            .semantics(mergeDescendants = true) {
                // The merged node acts as one button for accessibility. Its click runs onToggle
                // directly, without needing the slide gesture.
                role = Role.Button
                stateDescription = stateText
                onClick(label = actionText) {
                    if (!isLocked) onToggle()
                    // The action is reported as handled even when it is locked and does nothing.
                    true
                }
            }
            .padding(start = 14.dp, end = 14.dp, top = 9.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // State readout: status dot · state label · action hint.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 9dp status dot that takes the animated state colour.
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            Spacer(Modifier.width(8.dp))
            // The state label takes the remaining width and ellipsizes, so the hint on its right
            // is not pushed off the row.
            Text(
                text = stateText,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                color = c.onLime,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = hint,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp),
                color = c.onLime.copy(alpha = 0.75f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Gives the track's measured width, which the knob travel and wave spacing are derived
        // from.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().height(44.dp),
        ) {
            val density = LocalDensity.current
            val knobDp = 40.dp
            // Travel is the width less the knob, kept at least 1px so the drag division below
            // never divides by zero. For example, with a 300dp width and the 40dp knob, the travel
            // is 260dp.
            val travelPx = with(density) { (maxWidth - knobDp).toPx() }.coerceAtLeast(1f)

            val wave = Bento.prefs.wave
            val ampPx = with(density) { WAVE_AMP.toPx() }
            // For example, a 300px travel with a preferred 64px wavelength gives 9 half waves, so
            // the wavelength becomes about 66.7px.
            val lambdaPx = waveLength(travelPx, with(density) { WAVE_LENGTH.toPx() })
            // Slider-local x; the whole wave mirrors under RTL in the draw transform.

            val dragState = rememberDraggableState { delta ->
                if (busy || isLocked) return@rememberDraggableState
                // Converts drag pixels into a fraction of the travel and clamps it to the track.
                // For example, with a 260px travel, a 26px drag moves the knob 0.1.
                position.floatValue = (position.floatValue + delta / travelPx).coerceIn(0f, 1f)
            }

            // Continuous wave travel while transiting, gated by [animate].
            val dashPhase = if (busy && animate) wavePhase() else null

            // pointerInput(Unit) installs the tap detector only once. Reading the handler through
            // updated state makes a tap see the current busy, locked and rest values instead of
            // those from the first composition.
            val onTap: () -> Unit by rememberUpdatedState {
                if (!isLocked) {
                    if (busy) {
                        // A tap while busy cancels the attempt through onToggle, with a strong
                        // haptic.
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onToggle()
                    } else {
                        // Any other tap only hints at the gesture, with a light haptic. The knob
                        // moves 0.14 toward the other end, landing at 0.14 from 0 or at 0.86 from
                        // 1, and then springs back.
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        val nudge = if (isEngaged) rest - 0.14f else rest + 0.14f
                        // The nudge replaces any running settle, and the two animations run one
                        // after the other inside this single job, so cancelling it stops both.
                        settleJob.value?.cancel()
                        settleJob.value = scope.launch {
                            // Nudge towards the other end, then spring back to rest.
                            animate(
                                initialValue = position.floatValue,
                                targetValue = nudge,
                                animationSpec = spring(stiffness = 800f),
                            ) { value, _ -> position.floatValue = value }
                            // Starts from wherever the first spring actually stopped. The lower
                            // damping gives a visible overshoot on the way back to rest.
                            animate(
                                initialValue = position.floatValue,
                                targetValue = rest,
                                animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
                            ) { value, _ -> position.floatValue = value }
                        }
                    }
                }
            }

            // Tap detection and horizontal drag share this box. Drag is disabled while busy or
            // locked, which leaves tap as the only gesture in those states.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Calls the delegate, so the latest handler value runs each time.
                        detectTapGestures(onTap = { onTap() })
                    }
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Horizontal,
                        enabled = !busy && !isLocked,
                        onDragStarted = { _ ->
                            settleJob.value?.cancel()
                            dragging.value = true
                        },
                        onDragStopped = { _ ->
                            dragging.value = false
                            val crossed = if (isEngaged) {
                                // From the engaged end, the knob must be dragged below 0.28, which
                                // is 1 minus the threshold, for the drag to count as a toggle.
                                position.floatValue < 1f - THRESHOLD
                            } else {
                                // From the idle end, the knob must pass 0.72.
                                position.floatValue > THRESHOLD
                            }
                            if (crossed) {
                                // The toggle fires once, on release, and only when the threshold
                                // was crossed.
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                // The settle below then animates the knob to the opposite end, 1
                                // minus rest, if the toggle fired, and back to rest otherwise.
                                onToggle()
                            }
                            settleTo(scope, settleJob, position, if (crossed) 1f - rest else rest)
                        },
                        reverseDirection = rtl,
                    ),
            ) {
                // Wave line, mirrored via scaleX = -1 under RTL.
                if (wave) {
                    // The progress lambda is read inside the Canvas draw, so the wave redraws as
                    // the knob moves without recomposing this call.
                    WaveTrack(
                        progress = { position.floatValue },
                        color = c.onLime,
                        knobPx = with(density) { knobDp.toPx() },
                        ampPx = ampPx,
                        lambdaPx = lambdaPx,
                        rtl = rtl,
                        dashPhase = dashPhase,
                        engaged = state == ConnectionState.Connected,
                    )
                }

                // Knob — rides the wave when it is shown.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset { IntOffset((position.floatValue * travelPx).roundToInt(), 0) }
                        .graphicsLayer { translationY = if (wave) waveOffset(position.floatValue * travelPx, ampPx, lambdaPx) else 0f }
                        .size(knobDp)
                        .clip(CircleShape)
                        .background(c.onLime),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative. Its colour is inverted against the knob, and the
                    // merged semantics above describe the control.
                    Icon(
                        painter = painterResource(Res.drawable.ic_fill_power),
                        contentDescription = null,
                        tint = c.lime,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Rounds the travel to a whole count of half wavelengths, with at least one. The sine is then zero
 * at both ends, so the knob and line sit on the centre line at rest. For example, a range of 100
 * with a preferred 400 gives one half wave and a wavelength of 200.
 */
fun waveLength(range: Float, preferred: Float): Float {
    val periods = (range / (preferred / 2f)).roundToInt().coerceAtLeast(1)
    return 2f * range / periods
}

/**
 * Vertical displacement at a given distance along the travel. It is 0 at distance 0 and, with a
 * length from waveLength, 0 again at the full range.
 */
fun waveOffset(distance: Float, amp: Float, wavelength: Float): Float =
    amp * sin(2f * PI.toFloat() * distance / wavelength)

/**
 * The phase climbs linearly from 0 to 1 every 900ms and restarts, which drives the dash march. It
 * is created only while busy and animating.
 */
@Composable
private fun wavePhase(): State<Float> = rememberInfiniteTransition(label = "connect-wave")
    .animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(durationMillis = 900, easing = LinearEasing), RepeatMode.Restart),
        label = "connect-wave-phase",
    )

// Monochrome wave: a solid start→knob line and a fainter knob→end line that marches as a dash
// while busy.
@Composable
private fun WaveTrack(
    progress: () -> Float,
    color: Color,
    knobPx: Float,
    ampPx: Float,
    lambdaPx: Float,
    rtl: Boolean,
    dashPhase: State<Float>?,
    engaged: Boolean,
) {
    // One Path is reused for both segments; buildWavePath resets it before each fill.
    val path = remember { Path() }
    Canvas(Modifier.fillMaxSize()) {
        val pos = progress()
        val w = size.width
        val cy = size.height / 2f
        // The stroke width equals WAVE_AMP's 4.5dp but is set separately.
        val strokePx = 4.5.dp.toPx()
        val refStart = knobPx / 2f
        val refEnd = w - knobPx / 2f
        // The knob centre in canvas pixels. Its distance from refStart equals position times the
        // travel, the same distance the knob's translationY uses, so the line and knob stay in
        // phase.
        val knobCenter = refStart + pos * (w - knobPx)
        // Mirrors the drawing around the centre under RTL. Geometry is computed left to right
        // either way, matching the layout-aware knob offset and the reversed drag direction.
        withTransform({ scale(scaleX = if (rtl) -1f else 1f, scaleY = 1f, pivot = Offset(w / 2f, cy)) }) {
            // Transit (knob→end): the travelling dash.
            if (knobCenter < refEnd - 1f) {
                buildWavePath(path, cy, refStart, ampPx, lambdaPx, knobCenter, refEnd)
                val phaseOffset = dashPhase?.value
                // The dash pattern is 10dp on and 9dp off, a 19dp period. Shifting the phase by a
                // full period over each 900ms cycle makes the dashes march smoothly with no jump
                // at restart.
                val dash = if (phaseOffset != null) {
                    PathEffect.dashPathEffect(
                        floatArrayOf(10.dp.toPx(), 9.dp.toPx()),
                        phase = -phaseOffset * 19.dp.toPx(),
                    )
                } else {
                    null
                }
                // The remaining travel is drawn strongly while dashing and faint when static.
                drawPath(
                    path = path,
                    color = color.copy(alpha = if (phaseOffset != null) 0.9f else 0.3f),
                    style = Stroke(
                        width = strokePx,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = dash,
                    ),
                )
            }
            // Engaged (start→knob): the solid line.
            if (knobCenter > refStart + 1f) {
                buildWavePath(path, cy, refStart, ampPx, lambdaPx, refStart, knobCenter)
                // The travelled part is fully opaque only when connected. It is slightly faded
                // while the knob is merely dragged or settling, or while busy.
                drawPath(
                    path = path,
                    color = color.copy(alpha = if (engaged) 1f else 0.85f),
                    style = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

// Fills `path` with the wave sampled over [from, to] in 2px steps.
private fun buildWavePath(
    path: Path,
    cy: Float,
    refStart: Float,
    ampPx: Float,
    lambdaPx: Float,
    from: Float,
    to: Float,
) {
    // Clears the previous segment. Offsets are measured from refStart, not from `from`, so both
    // segments share one continuous wave.
    path.reset()
    var x = from
    path.moveTo(x, cy + waveOffset(x - refStart, ampPx, lambdaPx))
    while (x < to) {
        // The last step is clamped to `to`, so the segment ends exactly at its bound even when the
        // span is not a multiple of 2. If `from` is not below `to`, the path is a single point.
        x = (x + 2f).coerceAtMost(to)
        path.lineTo(x, cy + waveOffset(x - refStart, ampPx, lambdaPx))
    }
}

/**
 * Springs the knob from its current position to the target, replacing any running nudge or settle.
 * It is shared by the rest-change effect and drag release.
 */
private fun settleTo(
    scope: CoroutineScope,
    settleJob: MutableState<Job?>,
    position: MutableFloatState,
    target: Float,
) {
    settleJob.value?.cancel()
    settleJob.value = scope.launch {
        animate(
            initialValue = position.floatValue,
            targetValue = target,
            animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        ) { value, _ -> position.floatValue = value }
    }
}

/**
 * Connect control as a single full-width press card: a power disc, the action title with the
 * state below it, and a progress ring while connecting or reconnecting. One tap toggles;
 * locked while disconnecting.
 */
@Composable
fun BentoConnectButton(
    state: ConnectionState,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This style keeps no position state; it only restyles on state changes and runs onToggle on
    // click.
    val c = Bento.colors
    val haptics = LocalHapticFeedback.current
    val connected = state == ConnectionState.Connected
    val busy = state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    // The card turns to the stage colours when connected and uses the lime colours otherwise, with
    // animated fades between them.
    val containerColor by animateColorAsState(if (connected) c.stage else c.lime, label = "connect-btn-bg")
    val contentColor by animateColorAsState(if (connected) c.onStage else c.onLime, label = "connect-btn-fg")
    val cta = stateLabel(state)
    val action = actionLabel(state)

    // Press feedback: a gentle spring scale-down while pressed.
    val interaction = remember { MutableInteractionSource() }
    // Pressed state comes from the same interaction source the clickable uses, so the squash
    // follows the real touch.
    val pressed by interaction.collectIsPressedAsState()
    val squash by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.6f),
        label = "connect-btn-squash",
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .graphicsLayer { scaleX = squash; scaleY = squash }
            .clip(BentoShapes.block())
            .background(containerColor)
            .semantics { stateDescription = cta }
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = contentColor),
                // Locked while disconnecting.
                enabled = state != ConnectionState.Disconnecting,
                onClickLabel = action,
                role = Role.Button,
            ) {
                // Every enabled click toggles, whatever the state. While busy this is the cancel
                // action named in the label.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onToggle()
            }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(contentColor),
            contentAlignment = Alignment.Center,
        ) {
            // The disc uses the content colour and the icon the container colour, which inverts
            // the card's colours.
            Icon(
                painter = painterResource(Res.drawable.ic_fill_power),
                contentDescription = null,
                tint = containerColor,
                modifier = Modifier.size(24.dp),
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title shows the action and the line under it shows the state.
            Text(
                text = action,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                ),
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = cta,
                style = MaterialTheme.typography.labelMedium,
                color = contentColor.copy(alpha = 0.75f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The spinner shows only during Connecting and Reconnecting, in the current content
        // colour.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = contentColor,
                strokeWidth = 2.5.dp,
            )
        }
    }
}

/*
 * Starts a thumb drag by cancelling any running settle animation, so it stops writing position,
 * then marks the thumb as dragging.
 */
internal suspend fun CoroutineScope.onDragStart(
    offset: Offset,
    settle: MutableState<Job?>,
    dragging: MutableState<Boolean>,
) {
    settle.value?.cancel()
    dragging.value = true
}

/*
 * Ends a thumb drag by checking whether the released position passed the threshold, then sends the
 * thumb to the opposite end with haptics and a toggle, or back to rest.
 */
internal suspend fun CoroutineScope.onDragEnd(
    velocity: Float,
    engaged: Boolean,
    haptics: HapticFeedback,
    rest: Float,
    onToggle: () -> Unit,
    dragging: MutableState<Boolean>,
    position: MutableFloatState,
    scope: CoroutineScope,
    settle: MutableState<Job?>,
) {
    dragging.value = false
    // The thumb toggles once it has been dragged past 72% of the track towards the opposite side
    val crossed = if (engaged) position.floatValue < 1f - 0.72f else position.floatValue > 0.72f
    if (crossed) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // rest is this side's end, so 1f - rest is the other end: a rest of 0 gives 1.
        settleTo(scope, settle, position, 1f - rest)
        onToggle()
    } else {
        settleTo(scope, settle, position, rest)
    }
}

/*
 * Plays the tap nudge: the thumb tweens over 140 ms from its current position to nudge, then
 * springs back to rest.
 */
internal suspend fun CoroutineScope.animateTap(nudge: Float, rest: Float, position: MutableFloatState) {
    animate(position.floatValue, nudge, animationSpec = tween(140)) { v, _ -> position.floatValue = v }
    // animate suspends until done, so the spring starts only after the tween has set position to
    // nudge.
    animate(position.floatValue, rest, animationSpec = spring(0.45f, 400f)) { v, _ -> position.floatValue = v }
}

/*
 * Lets a tap on the connect bar run whatever tap action is current, wired in as the bar's
 * pointer-input handler.
 */
/**
 * Detects a single tap and forwards it to the current tap handler held in [tap].
 */
internal class BentoConnectBarTapHandler(
    private val tap: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reading tap.value inside onTap means each tap runs the latest lambda, even after
        // recomposition replaces it.
        detectTapGestures(onTap = { tap.value() })
    }
}
