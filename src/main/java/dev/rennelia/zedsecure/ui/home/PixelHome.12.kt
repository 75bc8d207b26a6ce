/*
 * Draws parts of the home screen's central control and its facts row: a door face that switches
 * between an elapsed-time readout and a power icon, a particle burst drawn from an animated
 * progress value, and single-line text for place, latency and labels. The burst is drawn on each
 * frame from the Animatable's current value, which sets each particle's distance, alpha and size.
 * The facts composables emit bare children with no container, so the caller's layout arranges
 * them.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_fill_power
import dev.rennelia.zedsecure.shared.resources.info_no_ip
import dev.rennelia.zedsecure.ui.components.FlagBadge
import dev.rennelia.zedsecure.ui.format.formatElapsed
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Door face: elapsed time while open, a power icon otherwise; both scale with the door size.
@Composable
private fun AnimatedContentScope.pixelDoorFace(
    open: Boolean,
    elapsed: Int,
    density: Density,
    cs: ColorScheme,
    doorSize: Dp,
) {
    // Text is 14% of the door size, turned into sp through the density, so a 200.dp door gives a
    // 28.dp-equivalent font.
    if (open) {
        Text(
            text = tabularDigits(formatElapsed(elapsed)),
            color = cs.onPrimary,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.headlineSmallEmphasized.copy(
                fontSize = with(density) { (doorSize * 0.14f).toSp() },
            ),
        )
    } else {
        // The icon takes 32% of the door, 64.dp for a 200.dp door.
        Icon(
            painter = painterResource(Res.drawable.ic_fill_power),
            contentDescription = null,
            modifier = Modifier.size(doorSize * 0.32f),
            tint = cs.onPrimary,
        )
    }
}

// Sixteen particles fly outward from the center, alternating circles and rounded squares,
// shrinking and fading as progress reaches 1.
private fun DrawScope.celebrationBurstFrame(
    progress: Animatable<Float, *>,
    colors: List<Color>,
) {
    val p = progress.value
    // Nothing is drawn once progress reaches 1, so a finished burst leaves no frame behind.
    if (p >= 1f) return
    val particleR = 5.dp.toPx()
    val startR = size.minDimension * 0.42f
    // Particles start at 42% of the shorter side and travel up to 90% more; on a 300px canvas at p
    // = 0.5 that is 126 + 135 = 261px from center.
    val reach = size.minDimension * 0.9f
    for (i in 0 until 16) {
        // Sixteen steps of 22.5 degrees each, with the whole ring turned by 0.35 radians.
        val angle = i * (2f * PI.toFloat() / 16) + 0.35f
        val distance = startR + reach * p
        val at = center + Offset(
            cos(angle) * distance,
            sin(angle) * distance,
        )
        // Colors repeat by index, and alpha falls linearly, e.g. 0.75 at p = 0.25.
        val tint = colors[i % colors.size].copy(alpha = (1f - p).coerceIn(0f, 1f))
        // Size shrinks to 65% at the end, so 5.dp becomes 3.25.dp.
        val shrink = particleR * (1f - p * 0.35f)
        if (i % 2 == 0) {
            drawCircle(color = tint, radius = shrink, center = at)
        } else {
            // The square is centered on the same point, and its side of 2 × shrink matches the
            // circle's diameter.
            drawRoundRect(
                color = tint,
                topLeft = at - Offset(shrink, shrink),
                size = Size(shrink * 2f, shrink * 2f),
                cornerRadius = CornerRadius(shrink * 0.6f),
            )
        }
    }
}

@Composable
private fun PixelFactsPlace(info: NetworkInfo, place: String) {
    // The flag and its gap appear only when a country code is present.
    info.countryCode?.let {
        FlagBadge(code = it, size = 16.dp)
        Spacer(Modifier.width(6.dp))
    }
    // A blank place falls back to the no-IP string.
    Text(
        place.ifBlank { stringResource(Res.string.info_no_ip) },
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun PixelFactsLatency(ms: Int) {
    // A latency of 42 renders as "42 ms".
    Text(
        "%d ms".format(ms).ltrIsolate(),
        maxLines = 1,
    )
}

@Composable
private fun PixelFactsLabel(text: String) {
    Text(
        text.ltrIsolate(),
        maxLines = 1,
    )
}
