/*
 * Draws the home screen's round connect control: a filled shape that morphs between Material
 * expressive polygons as the connection state changes, squashes while pressed and shows a power
 * icon or the elapsed time in its centre. A caller-owned clock State drives both the shape cycling
 * and the spinning while connecting or reconnecting, and only when animate is true. Shape changes
 * go through a from/to pair and a 0-1 progress, so a new target can interrupt a morph that is
 * still running. Taps and long presses go straight to the caller's callbacks.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.graphics.shapes.Morph
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_cancel
import dev.rennelia.zedsecure.shared.resources.action_connect
import dev.rennelia.zedsecure.shared.resources.action_disconnect
import dev.rennelia.zedsecure.shared.resources.state_disconnecting
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelDoor(
    state: ConnectionState,
    elapsed: Int,
    doorSize: Dp,
    clock: State<Float>,
    animate: Boolean,
    celebrate: Int,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val busy = state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    val up = state == ConnectionState.Connected

    // search state cycles through the sequence; connected settles on the burst
    var step by remember { mutableIntStateOf(0) }
    // Keyed on busy and animate, so leaving the busy state cancels collection and step keeps its
    // last value. snapshotFlow only emits when the integer changes, giving a new step every 0.72
    // of clock, e.g. clock 1.5 gives step 2.
    LaunchedEffect(busy, animate) {
        if (busy && animate) snapshotFlow { (clock.value / 0.72f).toInt() }.collect { step = it }
    }
    val target = when {
        up -> MaterialShapes.SoftBurst
        // mod, unlike %, never yields a negative index for a positive list size.
        busy -> searchShapes[step.mod(searchShapes.size)]
        else -> MaterialShapes.Cookie12Sided
    }

    // continuous morph: animate a 0-1 progress between the previous and current shape
    var fromShape by remember { mutableStateOf(MaterialShapes.Cookie12Sided) }
    var toShape by remember { mutableStateOf(MaterialShapes.Cookie12Sided) }
    val progress = remember { mutableFloatStateOf(1f) }
    LaunchedEffect(target) {
        // Identity check avoids restarting the spring when the target is already the shape being
        // morphed to.
        if (target === toShape) return@LaunchedEffect
        // All three writes are applied together, so a frame never pairs the new toShape with the
        // old progress.
        Snapshot.withMutableSnapshot {
            // If the running morph is at least halfway, it continues from its destination;
            // otherwise it keeps the old origin. At progress 0.3 the shape is still mostly
            // fromShape, so fromShape is reused.
            fromShape = if (progress.floatValue >= 0.5f) toShape else fromShape
            toShape = target
            progress.floatValue = 0f
        }
        animate(0f, 1f, 0f, spring(dampingRatio = 0.6f, stiffness = 260f)) { v, _ -> progress.floatValue = v }
    }
    // The Morph is rebuilt only when the shape pair changes, not on every progress frame.
    val morph = remember(fromShape, toShape) { Morph(fromShape, toShape) }

    // press squash; colours ease with the effects spec
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val squash by animateFloatAsState(
        targetValue = if (pressed) 0.9f else 1f,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "pixel-door-squash",
    )
    // One effects spec is shared by both gradient colours so they ease in step.
    val fxSpec = MaterialTheme.motionScheme.defaultEffectsSpec<Color>()
    val gradA by animateColorAsState(
        targetValue = if (state == ConnectionState.Disconnecting) cs.primary.copy(alpha = 0.55f) else cs.primary,
        animationSpec = fxSpec, label = "pixel-door-a",
    )
    // When disconnected or disconnecting, both colours match, and the draw step then uses a solid
    // fill instead of a gradient.
    val gradB by animateColorAsState(
        targetValue = if (up || busy) cs.tertiary
        else if (state == ConnectionState.Disconnecting) cs.primary.copy(alpha = 0.55f) else cs.primary,
        animationSpec = fxSpec, label = "pixel-door-b",
    )
    // Disconnecting is checked first so its label wins over the transitioning and active labels.
    val label = stringResource(
        when {
            state == ConnectionState.Disconnecting -> Res.string.state_disconnecting
            state.isTransitioning -> Res.string.action_cancel
            state.isActive -> Res.string.action_disconnect
            else -> Res.string.action_connect
        },
    )
    // Reused across frames; toPath writes the morphed outline into this path instead of allocating
    // a new one each draw.
    val work = remember { Path() }
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .size(doorSize)
            .tourTarget("core")
            .graphicsLayer {
                scaleX = squash
                scaleY = squash
            }
            .semantics { contentDescription = label }
            .combinedClickable(interactionSource = interaction, indication = null, role = Role.Button, onLongClick = onLongPress, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // the morph is drawn in the unit square and scaled to the door rect;
        // while searching the shape turns with the clock
        Canvas(Modifier.matchParentSize()) {
            // One clock unit is one full turn, e.g. clock 0.25 turns the shape 90 degrees. The
            // clock is read inside the draw lambda, so changes redraw without recomposing.
            val turn = if (busy && animate) clock.value else 0f
            val a = gradA
            val b = gradB
            rotate(degrees = turn * 360f, pivot = center) {
                // The morph is defined in the unit square; scaling from the origin by width and
                // height stretches it to fill the box.
                scale(size.width, size.height, pivot = Offset.Zero) {
                    // Progress is read here, at draw time, so the spring animates without
                    // recomposition.
                    drawPath(
                        path = morph.toPath(progress.floatValue, work),
                        brush = if (a == b) SolidColor(a) else Brush.linearGradient(listOf(a, b)),
                    )
                }
            }
        }
        AnimatedContent(
            targetState = up,
            transitionSpec = {
                (fadeIn() + scaleIn(initialScale = 0.72f))
                    .togetherWith(fadeOut() + scaleOut(targetScale = 0.72f))
            },
            label = "pixel-door-center",
        ) { isUp ->
            if (isUp) {
                Text(
                    text = formatElapsed(elapsed),
                    style = MaterialTheme.typography.displaySmall.copy(
                        fontSize = (doorSize.value * 0.18f).coerceAtLeast(22f).sp,
                        shadow = Shadow(cs.onTertiary.copy(alpha = 0.45f), Offset(0f, with(density) { 2.sp.toPx() }), 5f),
                    ),
                    color = cs.onTertiary,
                )
            } else {
                Icon(
                    imageVector = PixelIcons.Power,
                    contentDescription = null,
                    tint = cs.onPrimary,
                    modifier = Modifier.size(doorSize * 0.42f).padding(top = 2.dp),
                )
            }
        }
        // Placed last so it draws above the shape and the centre content.
        CelebrationBurst(celebrate, Modifier.matchParentSize())
    }
}
