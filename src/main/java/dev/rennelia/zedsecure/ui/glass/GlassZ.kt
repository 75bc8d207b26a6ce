/*
 * Draws a glass-styled Z as a clickable toggle and as a flat mark, both from one parsed outline in
 * fixed path units. GlassZControl picks a target look for the phase and theme through zLook,
 * animates each colour and level toward it, and then paints layers in path units through inZ:
 * blurred shadow and glow, body gradient, then clipped caustic, shine, scan, sheen and bevel, then
 * rim and busy arc. rememberZMotion supplies the moving offsets, either from one infinite
 * transition or as a fixed pose. GlassZShape and GlassZMark reuse the same outline and bounding
 * box constants, so the shape, the mark and the control stay aligned.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.isRenderEffectSupported
import kotlin.math.min

/**
 * Glass **Z** control and mark, drawn from a fixed Z outline with gradient
 * brushes: body fill, sweeping caustic, moving shine band, specular sheen,
 * bevel strokes and rim. All state hangs off [GlassZPhase].
 */

// Bounding box of the Z outline in path units.
private const val ZX = 98.5f
private const val ZY = 111f
/**
 * ZX + ZW = 413.5 and ZY + ZH = 401, the largest x and y in the outline, so these four values
 * describe its full box.
 */
private const val ZW = 315f
private const val ZH = 290f

/** The Z outline (98.5..413.5 × 111..401). */
private val zedPath: Path by lazy {
    // Parsed once on first use and shared by every draw, the shape and the length measure; callers
    // only draw it or add it to other paths and never change it.
    PathParser()
        .parsePathString(
            "M161 111 L413.5 111 L174.75 331 L351 331 L413.5 401 L98.5 401 L98.5 298.5" +
                " L226 181 L98.5 181 Z",
        )
        .toPath()
}

private val zedLength: Float by lazy {
    // The outline is closed by its final Z, so this length covers the whole perimeter; the busy
    // arc's dash pattern is sized from it.
    PathMeasure().apply { setPath(zedPath, false) }.length
}

/** Shape of the Z, stretched to the given size. */
val GlassZShape: GenericShape = GenericShape { size, _ ->
    val sx = size.width / ZW
    val sy = size.height / ZH
    // The offset moves the box corner (98.5, 111) to the origin before scaling. For example, a
    // 315×290 size gives scale 1 and the Z fills it exactly.
    addPath(zedPath, Offset(-ZX, -ZY))
    transform(scaleMatrix(sx, sy))
}

/** Cubic bezier(0.45,0,0.2,1) used for the shine band. */
private val ShineEasing = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

/** Colour stops of the caustic sweep. */
private val CaustStops = arrayOf(
    0.00f to Color(0xFF00C3FF),
    0.25f to Color(0xFF9A7CFF),
    0.50f to Color(0xFFC7F24E),
    0.75f to Color(0xFFFF8DC7),
    1.00f to Color(0xFF00C3FF),
)

/**
 * The z scale of 1 leaves depth unchanged; only x and y are stretched.
 */
private fun scaleMatrix(sx: Float, sy: Float): Matrix =
    Matrix().apply { scale(sx, sy, 1f) }

/**
 * Returns target values only; GlassZControl animates toward them. Busy derives every colour from
 * the theme tint, and both Off looks set the three glow colours to transparent with a zero glow
 * level, so the glow layer is skipped when off.
 */
private fun zLook(phase: GlassZPhase, dark: Boolean, tint: Color): ZLook =
    when (phase) {
        // On: pink/violet
        GlassZPhase.On -> ZLook(
            if (dark) Color(196, 140, 255).copy(alpha = 0.55f) else Color(190, 135, 255).copy(alpha = 0.80f),
            if (dark) Color(255, 100, 180).copy(alpha = 0.24f) else Color(255, 105, 180).copy(alpha = 0.52f),
            1.0f,
            0.6f,
            if (dark) 0.10f else 0.16f,
            0.6f,
            if (dark) Color.White.copy(alpha = 0.78f) else Color(120, 60, 180).copy(alpha = 0.42f),
            if (dark) Color(180, 80, 230).copy(alpha = 0.26f) else Color(170, 70, 220).copy(alpha = 0.32f),
            0.18f,
            0.85f,
            Color(0xFFB06CFF),
            Color(0xFFE05BE6),
            Color(0xFFFF6FB5),
            1.0f,
        )
        // Busy: mono tint
        GlassZPhase.Busy -> ZLook(
            tint.copy(alpha = if (dark) 0.36f else 0.52f),
            tint.copy(alpha = if (dark) 0.12f else 0.22f),
            0.95f,
            0.6f,
            if (dark) 0.12f else 0.18f,
            0.5f,
            if (dark) Color.White.copy(alpha = 0.65f) else tint.copy(alpha = 0.5f),
            tint.copy(alpha = 0.22f),
            0.28f,
            0.75f,
            tint.copy(alpha = 0.75f),
            tint.copy(alpha = 0.75f),
            tint.copy(alpha = 0.75f),
            0.7f,
        )
        // Off: outline (dark theme) / shallow grey (light theme)
        GlassZPhase.Off -> if (dark) {
            ZLook(
                Color.White.copy(alpha = 0.26f),
                Color.White.copy(alpha = 0.07f),
                0.85f,
                0.35f,
                0.35f,
                0.45f,
                Color.White.copy(alpha = 0.50f),
                Color.Black.copy(alpha = 0.55f),
                0.16f,
                0.6f,
                Color.Transparent,
                Color.Transparent,
                Color.Transparent,
                0.0f,
            )
        } else {
            ZLook(
                Color.White.copy(alpha = 0.84f),
                Color(158, 172, 200).copy(alpha = 0.52f),
                1.0f,
                0.85f,
                0.22f,
                0.72f,
                Color(40, 55, 85).copy(alpha = 0.32f),
                Color(30, 40, 80).copy(alpha = 0.20f),
                0.42f,
                0.95f,
                Color.Transparent,
                Color.Transparent,
                Color.Transparent,
                0.0f,
            )
        }
    }

/**
 * The Z control: the Z as an on/off toggle plus a mono throbber while
 * it's busy. The caller decides when [phase] is `Busy`/`On`/`Off`.
 */
@Composable
fun GlassZControl(
    phase: GlassZPhase,
    onClick: () -> Unit,
    label: String,
    animate: Boolean,
    modifier: Modifier = Modifier,
    width: Dp = 176.dp,
) {
    val c = Glass.colors
    val look = zLook(phase, c.dark, c.tint)
    // Every colour and level crossfades over 450 ms when the phase or theme changes; glow uses 500
    // ms and the busy fade uses 300 ms.
    val spec = tween<Color>(450)
    val bodyA by animateColorAsState(look.a, spec, label = "z-a")
    val bodyB by animateColorAsState(look.b, spec, label = "z-b")
    val rim by animateColorAsState(look.rim, spec, label = "z-rim")
    val shadowColor by animateColorAsState(look.shadow, spec, label = "z-shadow")
    val glowA by animateColorAsState(look.glowA, spec, label = "z-ga")
    val glowB by animateColorAsState(look.glowB, spec, label = "z-gb")
    val glowC by animateColorAsState(look.glowC, spec, label = "z-gc")
    val fspec = tween<Float>(450)
    val hi by animateFloatAsState(look.hi, fspec, label = "z-hi")
    val lo by animateFloatAsState(look.lo, fspec, label = "z-lo")
    val shade by animateFloatAsState(look.shade, fspec, label = "z-shade")
    val specular by animateFloatAsState(look.spec, fspec, label = "z-spec")
    val caust by animateFloatAsState(look.caust, fspec, label = "z-caust")
    val shine by animateFloatAsState(look.shine, fspec, label = "z-shine")
    val glow by animateFloatAsState(look.glow, tween(500), label = "z-glow")
    val busy = phase == GlassZPhase.Busy
    // Fades the scan bar and the outline arc in and out; the draw code skips both below 0.001, so
    // they stop costing anything once faded out.
    val busyAlpha by animateFloatAsState(if (busy) 1f else 0f, tween(300), label = "z-busy")
    val motion = rememberZMotion(animate, busy)
    // Height follows width at a fixed ratio; for example, the default 176 dp gives about 162 dp.
    val height = width * 0.92045456f
    // The same source goes to glassPress and clickable, so the presses clickable reports are the
    // ones the press effect sees.
    val source = remember { MutableInteractionSource() }
    // This decides between the blurred glow canvas and the plain Modifier.shadow fallback on the
    // main canvas.
    val blurOk = isRenderEffectSupported()
    // The outer box is 44 dp wider and 48 dp taller than the Z, so the blur halo has room around
    // it; 1.06f is passed to glassPress as is.
    val pressed = modifier.size(width + 44.dp, height + 48.dp).glassPress(source, 1.06f)
    val click = pressed
        .semantics { contentDescription = label }
        .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)

    Box(modifier = click, contentAlignment = Alignment.Center) {
        if (blurOk) {
            // Blurred drop shadow and coloured glow behind the Z.
            Canvas(
                modifier = Modifier
                    .size(width + 44.dp, height + 48.dp)
                    .graphicsLayer {
                        // Decal edges treat everything outside the canvas as transparent, so the
                        // blur fades out at the borders instead of smearing edge pixels.
                        renderEffect = BlurEffect(
                            radiusX = 22.dp.toPx(),
                            radiusY = 22.dp.toPx(),
                            edgeTreatment = TileMode.Decal,
                        )
                    },
            ) {
                // The insets are half the extra 44 dp and 48 dp, so zSize comes back to exactly
                // width × height and lines up with the centred main canvas.
                val inset = Offset(22.dp.toPx(), 24.dp.toPx())
                val zSize = Size(size.width - inset.x * 2, size.height - inset.y * 2)
                // The shadow is the same Z shifted 14 dp down and then blurred.
                inZ(inset + Offset(0f, 14.dp.toPx()), zSize) {
                    drawPath(zedPath, shadowColor)
                }
                // breathe runs between 0.45 and 0.9, so with the On glow level of 1.0 the glow
                // alpha pulses between 0.45 and 0.9; Off has glow 0 and skips the layer.
                val g = glow * motion.breathe.value
                if (g > 0.001f) {
                    inZ(inset, zSize) {
                        drawPath(
                            zedPath,
                            brush = Brush.linearGradient(
                                0.0f to glowA,
                                0.5f to glowB,
                                1.0f to glowC,
                                start = Offset(98.5f, 111f),
                                end = Offset(413.5f, 401f),
                            ),
                            alpha = g,
                        )
                    }
                }
            }
        }
        // Centred in the Box at width × height, this canvas covers the same area as the inset Z in
        // the blur canvas.
        Canvas(
            modifier = Modifier
                .size(width, height)
                .then(
                    // Without blur support the Z falls back to a plain shadow.
                    if (blurOk) {
                        Modifier
                    } else {
                        Modifier.shadow(
                            elevation = 14.dp,
                            shape = GlassZShape,
                            clip = false,
                            ambientColor = shadowColor,
                            spotColor = shadowColor,
                        )
                    },
                ),
        ) {
            // Inside inZ every coordinate is in path units, so the gradient endpoints below are
            // the corners of the Z's box.
            inZ(Offset.Zero, size) {
                drawPath(
                    zedPath,
                    Brush.linearGradient(
                        listOf(bodyA, bodyB),
                        start = Offset(98.5f, 111f),
                        end = Offset(413.5f, 401f),
                    ),
                )
                // Everything in this block stays inside the Z. For the bevel strokes only the
                // inner half of each stroke width shows, because a stroke is centred on the
                // outline.
                clipPath(zedPath) {
                    // Caustic colour band sweeping back and forth across the Z.
                    val cx = -531.5f + motion.caust.value
                    // cx runs from -531.5 to -216.5 across a 1260-wide gradient. At caust 0 the
                    // Z's x span 98.5 to 413.5 shows gradient fractions 0.5 to 0.75, and at 315 it
                    // shows 0.25 to 0.5, so one quarter of the stops slides past.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            *CaustStops,
                            startX = cx,
                            endX = cx + 1260f,
                        ),
                        topLeft = Offset(ZX, ZY),
                        size = Size(ZW, ZH),
                        alpha = caust,
                    )

                    // Moving diagonal shine band.
                    val sx = motion.shine.value
                    // The shine offset rests at ±380 at the ends of its sweep and the fixed pose
                    // uses -400. This bound skips the rect whenever the band is off the Z.
                    if (sx > -379f && sx < 379f) {
                        // The bright stop sits at the midpoint, 157.5 across and 58 down from the
                        // shifted start, and the band is 20% of the gradient's length wide.
                        drawRect(
                            brush = Brush.linearGradient(
                                0f to Color.Transparent,
                                0.40f to Color.Transparent,
                                0.50f to Color.White.copy(alpha = shine),
                                0.60f to Color.Transparent,
                                1f to Color.Transparent,
                                start = Offset(ZX + sx, ZY),
                                end = Offset(ZX + sx + 315f, ZY + 116f),
                            ),
                            topLeft = Offset(ZX, ZY),
                            size = Size(ZW, ZH),
                        )
                    }

                    // Busy: a light bar scanning up and down.
                    if (busyAlpha > 0.001f) {
                        // scan runs from -20 to 250, so the 64-unit bar's top moves between y 91
                        // and 361 and reaches just past both ends of the Z before the clip trims
                        // it.
                        val sy = 111f + motion.scan.value
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.5f to Color.White.copy(alpha = 0.7f),
                                1f to Color.Transparent,
                                startY = sy,
                                endY = sy + 64f,
                            ),
                            topLeft = Offset(ZX, sy),
                            size = Size(ZW, 64f),
                            alpha = busyAlpha,
                        )
                    }

                    // Fixed specular sheen.
                    drawRect(
                        brush = Brush.radialGradient(
                            0f to Color.White.copy(alpha = specular),
                            1f to Color.White.copy(alpha = 0f),
                            center = Offset(186.7f, 134.2f),
                            radius = 181.5f,
                        ),
                        topLeft = Offset(ZX, ZY),
                        size = Size(ZW, ZH),
                    )

                    // Bevel: inner shade stroke, then highlight/lowlight stroke.
                    drawPath(
                        zedPath,
                        Brush.linearGradient(
                            0.45f to Color.Black.copy(alpha = 0f),
                            1f to Color.Black.copy(alpha = shade),
                            start = Offset(ZX, ZY),
                            end = Offset(ZX + ZW, ZY + ZH),
                        ),
                        style = Stroke(width = 18f, join = StrokeJoin.Round),
                    )
                    // Highlight toward the top-left corner and lowlight toward the bottom-right,
                    // with a clear stretch from 0.42 to 0.72 so the two never meet.
                    drawPath(
                        zedPath,
                        Brush.linearGradient(
                            0f to Color.White.copy(alpha = hi),
                            0.42f to Color.White.copy(alpha = 0f),
                            0.72f to Color.White.copy(alpha = 0f),
                            1f to Color.White.copy(alpha = lo),
                            start = Offset(ZX, ZY),
                            end = Offset(ZX + ZW, ZY + ZH),
                        ),
                        style = Stroke(width = 12f, join = StrokeJoin.Round),
                    )
                }

                // Rim: kept at 1.3dp regardless of the path scale.
                drawPath(
                    zedPath,
                    rim,
                    style = Stroke(
                        width = 1.3.dp.toPx() * (315f / size.width),
                        join = StrokeJoin.Round,
                    ),
                )

                // Busy: a short light arc chasing around the Z's own outline.
                if (busyAlpha > 0.001f) {
                    val len = zedLength
                    // Each dash period equals the whole perimeter: 19% drawn, 81% gap. As trace
                    // goes from 0 to 1 the phase falls from len to 0, so the lit arc starts at
                    // trace × len along the outline and moves forward once per 1.5 s cycle.
                    drawPath(
                        zedPath,
                        brush = Brush.linearGradient(
                            listOf(Color.White, c.tint),
                            start = Offset(ZX, ZY),
                            end = Offset(ZX + ZW, ZY + ZH),
                        ),
                        alpha = busyAlpha,
                        style = Stroke(
                            width = 6f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(len * 0.19f, len * 0.81f),
                                phase = len * (1f - motion.trace.value),
                            ),
                        ),
                    )
                }
            }
        }
    }
}

/** Draws [block] in Z path units, with the Z's box stretched over [target] at [origin]. */
private inline fun DrawScope.inZ(origin: Offset, target: Size, block: DrawScope.() -> Unit) {
    // The x and y scales are independent, so the Z is stretched to fill target exactly rather than
    // letterboxed as in GlassZMark.
    val sx = target.width / ZW
    val sy = target.height / ZH
    // Transforms apply innermost first: the box corner goes to the origin, is scaled, then moves
    // to origin, so (ZX+ZW, ZY+ZH) lands at origin + target.
    withTransform({
        translate(origin.x, origin.y)
        scale(sx, sy, Offset.Zero)
        translate(-ZX, -ZY)
    }) { block() }
}

@Composable
private fun rememberZMotion(animate: Boolean, busy: Boolean): ZMotion {
    // The values are in the same order as the constructor call below: caustic mid-sweep, shine at
    // -400 (outside the ±379 draw bound, so no band), scan at 113, trace at 0 and breathe at 0.75.
    if (!animate) {
        // Fixed pose when animation is off.
        return remember {
            ZMotion(
                mutableFloatStateOf(157f),
                mutableFloatStateOf(-400f),
                mutableFloatStateOf(113f),
                mutableFloatStateOf(0f),
                mutableFloatStateOf(0.75f),
            )
        }
    }
    val transition = rememberInfiniteTransition(label = "glass-z")
    // The caustic offset sweeps 0 to 315 and back over 7 s each way; 315 is one box width.
    val caust = transition.animateFloat(
        initialValue = 0f,
        targetValue = 315f,
        animationSpec = infiniteRepeatable(
            animation = tween(7000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "z-caustics",
    )
    val slow = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4400, easing = LinearEasing)),
        label = "z-shine-slow",
    )
    // The fast cycle of 1.7 s drives the shine while busy, and the slow 4.4 s cycle drives it
    // otherwise.
    val fast = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1700, easing = LinearEasing)),
        label = "z-shine-fast",
    )
    val scan = transition.animateFloat(
        initialValue = -20f,
        targetValue = 250f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "z-scan",
    )
    val trace = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing)),
        label = "z-trace",
    )
    // Scales the glow alpha in the blur canvas and has no other use.
    val breathe = transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "z-breathe",
    )
    // Shine offset: the band crosses during the first 55% of each cycle and
    // then rests off to the right.
    val shine = remember(busy) {
        // derivedStateOf only signals a change when the output changes, so during the resting 45%
        // of each cycle, while the value stays at 380, readers are not invalidated.
        derivedStateOf {
            val t = (if (busy) fast else slow).value
            // Worked case: at t = 0.275 the eased input is 0.5. At t = 0 the offset is -380, and
            // from t = 0.55 it is 380, so both ends fall outside the draw bound.
            if (t < 0.55f) -380f + 760f * ShineEasing.transform(t / 0.55f) else 380f
        }
    }
    // The transition's state objects are kept across recompositions, so a new ZMotion is built
    // only when shine is recreated because busy changed.
    return remember(caust, shine, scan, trace, breathe) {
        ZMotion(caust, shine, scan, trace, breathe)
    }
}

/** Flat single-colour Z, uniformly scaled and centred in its bounds. */
@Composable
fun GlassZMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The smaller scale keeps the aspect ratio; for example, a 100×100 box gives s ≈ 0.317, a
        // Z of about 100×92 and a vertical margin of about 4 on each side.
        val s = min(size.width / ZW, size.height / ZH)
        withTransform({
            translate((size.width - ZW * s) / 2f, (size.height - ZH * s) / 2f)
            scale(s, s, Offset.Zero)
            translate(-ZX, -ZY)
        }) {
            drawPath(zedPath, color = color)
        }
    }
}
