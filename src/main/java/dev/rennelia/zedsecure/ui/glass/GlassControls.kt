/*
 * Glass-styled controls for starting and stopping the tunnel: a small spinner, a full-width
 * connect capsule, a tappable card with a switch, and a drag-to-toggle slide control. Each control
 * reads the current GlassZPhase and only reports intent through its callback. None of them changes
 * the phase itself, so the caller must pass the new phase back before the visuals settle on the
 * other state. The animate flag on the button and slide control drops their infinite transitions:
 * the spinner then holds still and the shimmer is not drawn.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Small spinner: a faint ring with a rotating quarter arc; holds still when [animate] is false. */
@Composable
fun GlassSpinner(color: Color, modifier: Modifier = Modifier, animate: Boolean = true) {
    // Linear easing over 900 ms gives a steady 400 degrees per second. When animate is false, no
    // transition is created and the canvas draws the arc at 0 degrees.
    val angle = if (animate) {
        rememberInfiniteTransition(label = "glass-spin").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "glass-spin-angle",
        )
    } else {
        null
    }
    Canvas(modifier.size(17.dp)) {
        // Insetting by half the stroke keeps the ring inside the 17dp canvas. For example, the
        // radius is (17 − 2.2) / 2 = 7.4dp. The arc uses the same inset through topLeft and size,
        // so it lies exactly on the faint ring.
        val stroke = 2.2.dp.toPx()
        rotate(angle?.value ?: 0f, pivot = center) {
            drawCircle(
                color = color.copy(alpha = 0.35f),
                radius = (size.minDimension - stroke) / 2f,
                style = Stroke(width = stroke),
            )
            // Starts at the top (−90 degrees) and sweeps a quarter turn clockwise. Only the
            // surrounding rotate makes it spin.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(stroke / 2f, stroke / 2f),
                size = androidx.compose.ui.geometry.Size(
                    size.width - stroke,
                    size.height - stroke,
                ),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

/** Full-width Connect / Disconnect capsule, 56dp tall; the label turns red while connected. */
@Composable
fun GlassConnectButton(
    phase: GlassZPhase,
    connectLabel: String,
    connectingLabel: String,
    disconnectLabel: String,
    animate: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Glass.colors
    val shape = GlassShapes.capsule
    val interaction = remember { MutableInteractionSource() }
    // isOn and isBusy are exclusive, and any other phase renders as the idle Connect state.
    val isOn = phase == GlassZPhase.On
    val isBusy = phase == GlassZPhase.Busy

    val labelColor by animateColorAsState(if (isOn) c.red else Color.White, label = "glass-btn-label")

    // While connected, the capsule uses the neutral chrome look. Otherwise it is a tint-filled
    // pill whose shadow comes before clip so the glow is not cut off. The white sheen fades out by
    // 52% of the height, and both fill and sheen are dimmed while Busy.
    val fill = if (isOn) {
        Modifier.glassChrome(c, shape = shape)
    } else {
        Modifier
            .shadow(
                elevation = 14.dp,
                shape = shape,
                clip = false,
                ambientColor = c.tint.copy(alpha = 0.5f),
                spotColor = c.tint.copy(alpha = 0.5f),
            )
            .clip(shape)
            .background(if (isBusy) c.tint.copy(alpha = 0.72f) else c.tint)
            .background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = if (isBusy) 0.18f else 0.26f),
                    0.52f to Color.Transparent,
                ),
            )
            .glassHighlight(shape, Color.White.copy(alpha = 0.55f))
    }

    // glassPress and clickable share one interaction source. The indication is null, so glassPress
    // supplies the only press feedback.
    Row(
        modifier = modifier
            .glassPress(interaction)
            .fillMaxWidth()
            .height(56.dp)
            .then(fill)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits 10dp left of the label, and the pair stays centred as a group.
        if (isBusy) {
            GlassSpinner(color = Color.White, animate = animate)
        }
        Text(
            text = when {
                isOn -> disconnectLabel
                isBusy -> connectingLabel
                else -> connectLabel
            },
            style = GlassType.headline(),
            color = labelColor,
            maxLines = 1,
        )
    }
}

/** 74dp card that toggles the tunnel when tapped. */
@Composable
fun GlassVpnCard(
    phase: GlassZPhase,
    title: String,
    subtitle: String,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Glass.colors
    val isOn = phase == GlassZPhase.On
    val interaction = remember { MutableInteractionSource() }
    // Fades to green only when fully On. Busy keeps the neutral fill.
    val glyphBg by animateColorAsState(if (isOn) c.green else c.fill, label = "glass-vpn-icon")

    // The whole row is the Role.Switch target. The inner switch gets onCheckedChange = null and
    // the row's interaction source, so it adds no second click target and mirrors the row's
    // presses.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(74.dp)
            .glassModule(c, shape = GlassShapes.cell)
            .clickable(
                interactionSource = interaction,
                indication = glassRowIndication(),
                role = Role.Switch,
                onClick = onToggle,
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(glyphBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = GlassIcons.shield,
                contentDescription = null,
                tint = if (isOn) Color.White else c.label,
                modifier = Modifier.size(22.dp),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = GlassType.headline(),
                color = c.label,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                style = GlassType.subhead(),
                color = c.label2,
                maxLines = 1,
            )
        }
        // Checked whenever the phase is not Off, so Busy already shows the switch on while the
        // glyph background is still neutral.
        GlassSwitch(checked = phase != GlassZPhase.Off, onCheckedChange = null, interactionSource = interaction)
    }
}

/**
 * Slide control: drag the white knob across the trough to toggle. The text
 * sits in the trough on the side away from the knob, with an optional looping
 * shimmer. Tapping the knob also toggles.
 */
@Composable
fun GlassSlideControl(
    phase: GlassZPhase,
    text: String,
    label: String,
    animate: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Glass.colors
    val shape = GlassShapes.capsule
    val isOn = phase == GlassZPhase.On
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Holds the knob's displacement in px relative to its resting position, not its absolute x.
    // Zero means the knob sits at baseOffset.
    val drag = remember { Animatable(0f) }

    // p runs from −1 to 2 every 2.6 s. The drawn gradient spans one text width ending at w·p, so
    // its brightest stop sits at w·(p − 0.55) and crosses the text only while p is between 0.55
    // and 1.55.
    val shimmer = if (animate) {
        rememberInfiniteTransition(label = "glass-slide")
            .animateFloat(
                initialValue = -1f,
                targetValue = 2f,
                animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing)),
                label = "glass-slide-shine",
            )
    } else {
        null
    }

    val shineColor = c.label

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(74.dp)
            .glassChrome(c, shape = shape)
            .semantics(mergeDescendants = false) {
                contentDescription = label
                onClick {
                    onToggle()
                    true
                }
            },
    ) {
        // Horizontal distance the knob can travel, in px.
        val knobSize = 64.dp
        // The knob travels the width minus the 64dp knob and a 5dp inset on each side. For
        // example, 360dp at density 3 gives (360 − 74) × 3 = 858px. The floor of 1 keeps the
        // progress division in onDragEnd from dividing by zero.
        val trackPx = with(density) { (maxWidth - knobSize - 10.dp).toPx() }.coerceAtLeast(1f)
        // The resting position is the far end of the track when On and the start when not.
        val baseOffset = if (isOn) trackPx else 0f
        val interactionSource = remember { MutableInteractionSource() }

        // Reports the toggle, then clears the displacement so the knob rests at baseOffset.
        // baseOffset moves to the other end only once the caller's new phase flips isOn.
        fun commitToggle() {
            onToggle()
            scope.launch { drag.snapTo(0f) }
        }

        // Clears any leftover displacement when the state flips from outside the drag (tap,
        // accessibility action). This keeps the displacement from being applied to the new resting
        // end.
        LaunchedEffect(isOn) { drag.snapTo(0f) }

        // Label fills the trough on the side away from the knob.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = if (isOn) 0.dp else knobSize + 8.dp,
                    end = if (isOn) knobSize + 8.dp else 0.dp,
                )
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The offscreen layer makes the SrcIn rect keep only pixels where the text was
                    // drawn. The gradient therefore recolours the glyphs instead of painting over
                    // the chrome behind them.
                    drawContent()
                    shimmer?.value?.let { p ->
                        val w = size.width
                        drawRect(
                            brush = Brush.horizontalGradient(
                                0f to shineColor.copy(alpha = 0.35f),
                                0.45f to shineColor,
                                0.9f to shineColor.copy(alpha = 0.35f),
                                startX = w * (p - 1f),
                                endX = w * p,
                            ),
                            blendMode = BlendMode.SrcIn,
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Drawn in shineColor when shimmering, because the SrcIn gradient replaces its colour
            // anyway and only its coverage matters.
            Text(
                text = text,
                style = GlassType.body().copy(fontWeight = FontWeight.Medium),
                color = if (shimmer != null) shineColor else c.label2,
                maxLines = 1,
            )
        }

        Box(
            modifier = Modifier
                .offset {
                    // drag.value is read in the placement lambda, so drag updates re-place the
                    // knob without recomposing. The 5dp inset applies to both axes: (74 − 64) / 2
                    // centres the knob vertically.
                    val effective = (baseOffset + drag.value).coerceIn(0f, trackPx)
                    val inset = 5.dp.roundToPx()
                    IntOffset(effective.roundToInt() + inset, inset)
                }
                .size(knobSize)
                .shadow(
                    elevation = 6.dp,
                    shape = CircleShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.25f),
                    spotColor = Color.Black.copy(alpha = 0.25f),
                )
                .clip(CircleShape)
                .background(Color.White)
                .pointerInput(isOn, trackPx, isRtl) {
                    // offset mirrors x in RTL while drag deltas stay screen-based, so dir flips
                    // them to match. Each step clamps the absolute position to the track before
                    // storing it back as a displacement.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { _, delta ->
                            val dir = if (isRtl) -1f else 1f
                            val current = (baseOffset + drag.value + dir * delta).coerceIn(0f, trackPx)
                            scope.launch { drag.snapTo(current - baseOffset) }
                        },
                        onDragEnd = {
                            val current = (baseOffset + drag.value).coerceIn(0f, trackPx)
                            val progress = current / trackPx
                            val crossed = if (isOn) progress <= 0.25f else progress >= 0.75f
                            if (crossed) {
                                // Toggling needs a long travel. From Off the knob must reach at
                                // least 75% of the track, and from On it must come back to 25% or
                                // less. With 858px, releasing Off at 650px (0.76) toggles, while
                                // 600px (0.70) springs back.
                                commitToggle()
                            } else {
                                // A short drag springs the knob back to its resting end without
                                // toggling.
                                scope.launch { drag.animateTo(0f, spring()) }
                            }
                        },
                        onDragCancel = {
                            scope.launch { drag.animateTo(0f, spring()) }
                        },
                    )
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = { onToggle() },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The mark uses a fixed purple when On and the theme tint otherwise.
            GlassZMark(
                color = if (isOn) Color(0xFFB06CFF) else c.tint,
                modifier = Modifier.size(30.dp),
            )
        }
    }
}
