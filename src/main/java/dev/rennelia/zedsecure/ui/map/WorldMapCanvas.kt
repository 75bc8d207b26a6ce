/*
 * Draws the map tab's world map: the land of every country, the sea captions, the origin and exit
 * markers and the route arc between them. Positions come from WorldMap's 0..65535 grid; the view
 * keeps true shapes (the vertical grid scale is measured at the equator), covers the canvas with
 * the inhabited latitudes and centres on the markers. With reduceMotion the exit halo and the dot
 * running along the route stand still. RouteBadge and LoadingText are the small captions laid over
 * the map in the default layout.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.map.WorldMap
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.map_locating
import dev.rennelia.zedsecure.ui.components.FlagBadge
import org.jetbrains.compose.resources.stringResource
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** A marker on the map: a place at [lon]/[lat] with its caption and country [code]. */
data class MapPoint(val lon: Float, val lat: Float, val label: String, val code: String)

/** A caption centred at grid position [x]/[y], wrapped to [width] grid units. */
data class MapLabel(val x: Float, val y: Float, val text: String, val width: Float)

/** Highest and lowest latitudes the view keeps on screen. */
private const val VIEW_NORTH = 78f
private const val VIEW_SOUTH = -58f

/** Narrowest stretch of longitude the view zooms to around the markers. */
private const val MIN_SPAN_DEG = 48f

/** Captions narrower than this on screen are left out rather than broken letter by letter. */
private const val MIN_CAPTION_PX = 28

/**
 * The world map with [origin] (hollow ring in [haloColor]) and [exit] (filled dot in [routeColor],
 * pulsing unless [reduceMotion]), an arc between them, land tinted from [labelColor] and the sea
 * [labels].
 */
@Composable
fun WorldMapCanvas(
    countries: List<WorldMap.Country>,
    origin: MapPoint?,
    exit: MapPoint?,
    routeColor: Color,
    haloColor: Color,
    labelColor: Color,
    reduceMotion: Boolean,
    labels: List<MapLabel>,
    modifier: Modifier = Modifier,
) {
    val pulse = if (reduceMotion) 0f else {
        val transition = rememberInfiniteTransition(label = "map")
        val value by transition.animateFloat(
            0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "map-pulse",
        )
        value
    }
    val measurer = rememberTextMeasurer()
    val captionStyle = MaterialTheme.typography.labelSmall.copy(
        color = labelColor.copy(alpha = 0.55f), fontStyle = FontStyle.Italic, textAlign = TextAlign.Center,
    )
    // Grid units per degree along each axis at the equator give the shape-true vertical scale.
    val yStretch = remember {
        val (x0, y0) = WorldMap.gridOf(0f, 0f)
        val (x1, _) = WorldMap.gridOf(1f, 0f)
        val (_, y1) = WorldMap.gridOf(0f, 1f)
        abs(x1 - x0) / abs(y1 - y0).coerceAtLeast(1e-3f)
    }
    val originGrid = origin?.let { WorldMap.gridOf(it.lon, it.lat) }
    val exitGrid = exit?.let { WorldMap.gridOf(it.lon, it.lat) }

    Canvas(modifier.fillMaxSize().clipToBounds()) {
        val view = fitView(size, yStretch, listOfNotNull(originGrid, exitGrid))
        fun at(p: Pair<Float, Float>) = view.toScreen(p.first, p.second)

        for (country in countries) {
            val ring = country.outline
            if (ring.size < 3) continue
            val path = Path()
            ring.forEachIndexed { i, (lon, lat) ->
                val p = at(WorldMap.gridOf(lon, lat))
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            drawPath(path, labelColor.copy(alpha = 0.16f))
            drawPath(path, haloColor.copy(alpha = 0.28f), style = Stroke(0.6.dp.toPx()))
        }

        for (label in labels) {
            val widthPx = (label.width * view.scale).toInt()
            if (widthPx < MIN_CAPTION_PX) continue
            val layout = measurer.measure(label.text, captionStyle, constraints = Constraints(maxWidth = widthPx))
            val c = view.toScreen(label.x, label.y)
            drawText(layout, topLeft = Offset(c.x - layout.size.width / 2f, c.y - layout.size.height / 2f))
        }

        val from = originGrid?.let(::at)
        val to = exitGrid?.let(::at)
        if (from != null && to != null && (from - to).getDistance() > 1f) {
            drawRoute(from, to, routeColor, pulse)
        }
        from?.let {
            drawCircle(haloColor.copy(alpha = 0.25f), 9.dp.toPx(), it)
            drawCircle(haloColor, 5.dp.toPx(), it, style = Stroke(2.dp.toPx()))
        }
        to?.let {
            if (!reduceMotion) {
                drawCircle(routeColor.copy(alpha = 0.45f * (1f - pulse)), (6f + 16f * pulse).dp.toPx(), it)
            }
            drawCircle(routeColor, 6.dp.toPx(), it)
            drawCircle(Color.White.copy(alpha = 0.9f), 2.dp.toPx(), it)
        }
    }
}

/** The arc from [from] to [to], bowed upwards, with a dot running along it at [t]. */
private fun DrawScope.drawRoute(from: Offset, to: Offset, color: Color, t: Float) {
    val mid = (from + to) / 2f
    val lift = (from - to).getDistance() * 0.3f
    val control = Offset(mid.x, mid.y - lift)
    val path = Path().apply {
        moveTo(from.x, from.y)
        quadraticTo(control.x, control.y, to.x, to.y)
    }
    drawPath(path, color.copy(alpha = 0.35f), style = Stroke(5.dp.toPx(), cap = StrokeCap.Round))
    drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
    val u = 1f - t
    val dot = from * (u * u) + control * (2f * u * t) + to * (t * t)
    drawCircle(color, 3.5.dp.toPx(), dot)
}

/** Grid-to-screen mapping: [scale] px per horizontal grid unit, shifted by [dx]/[dy]. */
private class MapView(val scale: Float, val yScale: Float, val dx: Float, val dy: Float) {
    fun x(gx: Float) = gx * scale + dx
    fun y(gy: Float) = gy * yScale + dy
    fun toScreen(gx: Float, gy: Float) = Offset(x(gx), y(gy))
}

/**
 * Covers [size] with the band between VIEW_SOUTH and VIEW_NORTH. With [marks] the view zooms in
 * to show them with room around (at least MIN_SPAN_DEG of longitude) and centres on them, as far
 * as the band's edges allow; without marks it shows the whole band.
 */
private fun fitView(size: Size, yStretch: Float, marks: List<Pair<Float, Float>>): MapView {
    val top = WorldMap.gridOf(0f, VIEW_NORTH).second
    val bottom = WorldMap.gridOf(0f, VIEW_SOUTH).second
    val bandTop = min(top, bottom)
    val bandUnits = abs(bottom - top)
    val unitsPerDeg = WorldMap.GRID / 360f
    val span = if (marks.isEmpty()) WorldMap.GRID else {
        val spread = marks.maxOf { it.first } - marks.minOf { it.first }
        max(MIN_SPAN_DEG * unitsPerDeg, spread * 1.6f)
    }
    // px per horizontal unit: fit the span, but never leave the band short of the height.
    val scale = max(size.width / span, size.height / (bandUnits * yStretch).coerceAtLeast(1f))
    val yScale = scale * yStretch
    val centerX = if (marks.isEmpty()) WorldMap.GRID / 2f else marks.map { it.first }.average().toFloat()
    val centerY = if (marks.isEmpty()) bandTop + bandUnits / 2f else marks.map { it.second }.average().toFloat()
    val dx = clamp(size.width / 2f - centerX * scale, size.width - WorldMap.GRID * scale, 0f)
    val dy = clamp(size.height / 2f - centerY * yScale, size.height - (bandTop + bandUnits) * yScale, -bandTop * yScale)
    return MapView(scale, yScale, dx, dy)
}

/** [v] kept within [lo]..[hi]; when the view exactly fills a side the bounds meet, and rounding may cross them. */
private fun clamp(v: Float, lo: Float, hi: Float): Float = if (lo <= hi) v.coerceIn(lo, hi) else (lo + hi) / 2f

/**
 * The origin → exit caption: each side a dot, flag and short label. The origin dot is a hollow
 * ring in [leakTint], dimmed while [leftProvisional] (a saved or missing origin); the exit dot is
 * filled with [accent] and pulses unless [reduceMotion].
 */
@Composable
fun RouteBadge(
    leftCode: String?,
    leftLabel: String,
    rightCode: String?,
    rightLabel: String,
    accent: Color,
    leakTint: Color,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    leftProvisional: Boolean = false,
) {
    val blink = if (reduceMotion) 1f else {
        val transition = rememberInfiniteTransition(label = "route-badge")
        val value by transition.animateFloat(
            0.45f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "route-badge-dot",
        )
        value
    }
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
        tonalElevation = 2.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leftCode != null) {
                Row(
                    Modifier.alpha(if (leftProvisional) 0.6f else 1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).border(BorderStroke(2.dp, leakTint), CircleShape))
                    FlagBadge(leftCode, 18.dp)
                    if (leftLabel.isNotBlank()) BadgeText(leftLabel)
                }
            }
            if (leftCode != null && rightCode != null) BadgeText("→")
            if (rightCode != null) {
                Box(Modifier.size(10.dp).alpha(blink).background(accent, CircleShape))
                FlagBadge(rightCode, 18.dp)
                if (rightLabel.isNotBlank()) BadgeText(rightLabel)
            }
        }
    }
}

@Composable
private fun BadgeText(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** The "locating" hint shown while the public lookup runs. */
@Composable
fun LoadingText() {
    Text(
        stringResource(Res.string.map_locating),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}
