/*
 * Provides the modifiers and drawing for a morphing connect button and its rail: accessibility
 * semantics, a squashing and spinning blob layer, an upright power glyph, and a sine wave stroke.
 * The blob layer and the glyph take the same turn and drift, so the glyph's negated rotation
 * cancels the blob's spin. The wave's phase shifts the crest along one period.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.ConnectionState
import kotlin.math.PI
import kotlin.math.sin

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
