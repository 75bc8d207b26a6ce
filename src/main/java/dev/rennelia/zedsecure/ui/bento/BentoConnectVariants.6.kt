/*
 * Draws the track of a slide-to-connect rail and provides small helpers that read Compose State
 * holders, set accessibility semantics and rotate a graphics layer. railContent picks either a
 * wave canvas or a status label for the track. It then places a circular thumb whose horizontal
 * offset scales with a travel fraction. The semantics helper exposes the control as a button whose
 * click action does nothing while the connection is disconnecting.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.ConnectionState
import kotlin.ranges.coerceAtLeast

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
            drawRailWave(phase, c, state, this)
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
    // The thumb's offset is travelDp times the fraction from railTravel. With 236dp of travel and
    // a fraction of 0.5, the thumb sits 118dp from the start edge.
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .offset(x = travelDp * railTravel(travel))
            .size(thumbDp)
            .clip(CircleShape)
            .background(railThumbColor(thumb)),
        contentAlignment = Alignment.Center,
    ) {
        PowerGlyph(tint = railGlyphColor(glyph), size = 28.dp)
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
