/*
 * Draws the home screen's network facts and a one-shot confetti burst. CelebrationBurst replays a
 * 950 ms animation each time its trigger value changes, painting 18 spinning squares that fly
 * outward from the center. PixelFacts turns a NetworkInfo into a width-capped, centered wrap of
 * pressable chips, and each chip reports its InfoFocus through onOpen. FactChip gives every chip
 * the same pill shape and tint.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.R
import dev.rennelia.zedsecure.data.net.NetworkInfo
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val FACTS_MAX_WIDTH = 340.dp

@Composable
private fun CelebrationBurst(trigger: Int, modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    val colors = listOf(cs.primary, cs.tertiary, cs.secondary, cs.tertiaryContainer, cs.secondaryContainer)
    // The value starts at 1f, so nothing is drawn until the first nonzero trigger, because the
    // Canvas skips the end values.
    val progress = remember { Animatable(1f) }
    LaunchedEffect(trigger) {
        // A zero trigger means nothing has been celebrated yet
        if (trigger == 0) return@LaunchedEffect
        // A new trigger cancels the previous effect, and snapping to 0f restarts the burst from
        // the center even if one is still playing.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(950, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier) {
        val t = progress.value
        // Drawing only strictly between 0 and 1 keeps the squares hidden while the animation is at
        // rest.
        if (t <= 0f || t >= 1f) return@Canvas
        val cx = size.width / 2f
        val cy = size.height / 2f
        val reach = size.minDimension * 0.6f
        val sq = 7.dp.toPx()
        repeat(18) { i ->
            val angle = (i * 360f / 18) * (PI.toFloat() / 180f)
            // This quadratic ease-out makes the squares slow down as they near their final
            // distance, 60% of the shorter side. At t = 0.5 the radius is reach * (1 - 0.25) =
            // 0.75 * reach.
            val r = reach * (1f - (1f - t) * (1f - t))
            val x = cx + cos(angle) * r
            val y = cy + sin(angle) * r
            // Each square turns twice around its own center over the whole burst.
            rotate(degrees = t * 360f * 2f, pivot = Offset(x, y)) {
                drawRect(
                    color = colors[i % colors.size],
                    topLeft = Offset(x - sq / 2f, y - sq / 2f),
                    size = Size(sq, sq),
                )
            }
        }
    }
}

@Composable
private fun PixelFacts(info: NetworkInfo, onOpen: (InfoFocus) -> Unit) {
    // Null parts are dropped before joining, so a missing city leaves only the country. If both
    // are null, the result is an empty string.
    val place = listOfNotNull(info.city, localCountry(info.countryCode) ?: info.country)
        .joinToString(", ")
    FlowRow(
        modifier = Modifier.widthIn(max = FACTS_MAX_WIDTH),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (info.ip != null) FactChip(onClick = { onOpen(InfoFocus.IP) }) {
            // A blank address is shown as a dash.
            Relay("🌐 ${info.ip.ifBlank { "—" }}")
        }
        if (info.country != null) FactChip(onClick = { onOpen(InfoFocus.COUNTRY) }) {
            val exitIp = info.ip
            if (exitIp != null) {
                Image(
                    painter = painterResource(if (isSystemInDarkTheme()) R.drawable.neon_lock_dark else R.drawable.neon_lock),
                    contentDescription = null,
                    modifier = Modifier.size(
                        if (exitIp.contains(':')) NEON_LOCK_BOTH_SIZE else NEON_LOCK_SIZE,
                    ),
                    contentScale = ContentScale.Fit,
                )
            }
            Relay(place)
            info.isp?.let { isp ->
                Relay(
                    text = "·",
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp),
                )
                Relay("🏢 $isp")
            }
        }
        // Only the text before the first space is shown, so "AS1 Example" becomes "AS1". A value
        // with no space is shown whole.
        info.asn?.let { FactChip(onClick = { onOpen(InfoFocus.ISP) }) { Relay(it.substringBefore(' ')) } }
    }
}

/** Pressable pill wrapping one fact's complete content. */
@Composable
private fun FactChip(onClick: () -> Unit, content: @Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Passing onClick to Surface makes the whole pill pressable, and it is drawn with a 9% tint of
    // onPrimaryContainer.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = cs.onPrimaryContainer.copy(alpha = 0.09f),
        contentColor = cs.onPrimaryContainer,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = FACT_CHIP_HORIZONTAL_PADDING, vertical = FACT_CHIP_VERTICAL_PADDING),
        ) { content() }
    }
}
