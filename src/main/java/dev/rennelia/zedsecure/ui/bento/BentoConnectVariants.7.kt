/*
 * Draws parts of a hold-to-disconnect control in Compose: a canvas routine paints a knob disc, a
 * faint track ring and a progress arc, and small helpers set graphics-layer scale, rotation and an
 * accessibility state description. The arc's sweep comes from the connected flag, the busy state
 * or the current value of the fill Animatable, so the arc only grows while something animates
 * fill. turnLayer and reverseTurnLayer apply opposite angles, so a glyph inside a spinning
 * container stays upright.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.domain.model.ConnectionState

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
