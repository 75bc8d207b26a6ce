/*
 * The glass design's line icons, drawn on a 56-unit viewport as filled outlines. Each icon's path
 * is built from a few strokes, rings and polygons by the small builder below: every positive shape
 * winds the same way and every hole the other way, so they combine under the non-zero fill rule.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Builds a 24dp icon from an SVG path laid out on a 56-unit viewport. */
private fun iosIcon(name: String, d: String, evenOdd: Boolean = false, mirror: Boolean = false): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 56f,
        viewportHeight = 56f,
        autoMirror = mirror,
    ).addPath(
        pathData = PathParser().parsePathString(d).toNodes(),
        pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
        fill = SolidColor(Color.Black),
    ).build()

private typealias Pt = Pair<Float, Float>

/** Signed area in y-down coordinates; the builder keeps shapes positive and holes negative. */
private fun area(p: List<Pt>): Float {
    var a = 0f
    for (i in p.indices) {
        val (x1, y1) = p[i]
        val (x2, y2) = p[(i + 1) % p.size]
        a += x1 * y2 - x2 * y1
    }
    return a / 2f
}

private fun sub(p: List<Pt>, hole: Boolean): String {
    val pts = if ((area(p) < 0f) != hole) p.reversed() else p
    return pts.mapIndexed { i, (x, y) ->
        (if (i == 0) "M" else "L") + String.format(Locale.ROOT, "%.2f,%.2f", x, y)
    }.joinToString(" ") + " Z "
}

private fun shape(vararg p: Pt) = sub(p.toList(), hole = false)
private fun hole(vararg p: Pt) = sub(p.toList(), hole = true)

private fun circlePts(cx: Float, cy: Float, r: Float, n: Int = 32): List<Pt> =
    List(n) { i -> val a = 2 * PI * i / n; (cx + r * cos(a)).toFloat() to (cy + r * sin(a)).toFloat() }

private fun dot(cx: Float, cy: Float, r: Float) = sub(circlePts(cx, cy, r), hole = false)
private fun dotHole(cx: Float, cy: Float, r: Float) = sub(circlePts(cx, cy, r), hole = true)
private fun ring(cx: Float, cy: Float, r: Float, w: Float) = dot(cx, cy, r + w / 2) + dotHole(cx, cy, r - w / 2)

/** A straight stroke of width [w] with round ends. */
private fun seg(x1: Float, y1: Float, x2: Float, y2: Float, w: Float): String {
    val len = hypot(x2 - x1, y2 - y1).coerceAtLeast(0.001f)
    val nx = -(y2 - y1) / len * w / 2
    val ny = (x2 - x1) / len * w / 2
    return shape(x1 + nx to y1 + ny, x2 + nx to y2 + ny, x2 - nx to y2 - ny, x1 - nx to y1 - ny) +
        dot(x1, y1, w / 2) + dot(x2, y2, w / 2)
}

/** A stroke through [p] (x, y pairs) with round joints. */
private fun line(w: Float, vararg p: Float): String =
    (0 until p.size / 2 - 1).joinToString("") { i -> seg(p[2 * i], p[2 * i + 1], p[2 * i + 2], p[2 * i + 3], w) }

/** An arc stroke of radius [r] from [from] to [to] degrees (clockwise on screen). */
private fun arc(cx: Float, cy: Float, r: Float, from: Float, to: Float, w: Float): String {
    val n = 24
    val angles = List(n + 1) { i -> Math.toRadians((from + (to - from) * i / n).toDouble()) }
    val outer = angles.map { (cx + (r + w / 2) * cos(it)).toFloat() to (cy + (r + w / 2) * sin(it)).toFloat() }
    val inner = angles.map { (cx + (r - w / 2) * cos(it)).toFloat() to (cy + (r - w / 2) * sin(it)).toFloat() }
    val a0 = angles.first()
    val a1 = angles.last()
    return sub(outer + inner.reversed(), hole = false) +
        dot((cx + r * cos(a0)).toFloat(), (cy + r * sin(a0)).toFloat(), w / 2) +
        dot((cx + r * cos(a1)).toFloat(), (cy + r * sin(a1)).toFloat(), w / 2)
}

private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float = 0f, hole: Boolean = false): String {
    if (r <= 0f) return sub(listOf(x to y, x + w to y, x + w to y + h, x to y + h), hole)
    val pts = mutableListOf<Pt>()
    fun corner(cx: Float, cy: Float, start: Double) {
        for (i in 0..6) {
            val a = Math.toRadians(start + 15.0 * i)
            pts += (cx + r * cos(a)).toFloat() to (cy + r * sin(a)).toFloat()
        }
    }
    corner(x + w - r, y + r, 270.0)
    corner(x + w - r, y + h - r, 0.0)
    corner(x + r, y + h - r, 90.0)
    corner(x + r, y + r, 180.0)
    return sub(pts, hole)
}

/** A rounded-rectangle outline of stroke [s]. */
private fun frame(x: Float, y: Float, w: Float, h: Float, r: Float, s: Float) =
    rect(x - s / 2, y - s / 2, w + s, h + s, r + s / 2) + rect(x + s / 2, y + s / 2, w - s, h - s, (r - s / 2).coerceAtLeast(0f), hole = true)

/** A rectangle of [w]×[h] centred on ([cx], [cy]) turned by [deg]. */
private fun turned(cx: Float, cy: Float, w: Float, h: Float, deg: Float): String {
    val a = Math.toRadians(deg.toDouble())
    val c = cos(a).toFloat()
    val s = sin(a).toFloat()
    fun p(x: Float, y: Float): Pt = (cx + x * c - y * s) to (cy + x * s + y * c)
    return shape(p(-w / 2, -h / 2), p(w / 2, -h / 2), p(w / 2, h / 2), p(-w / 2, h / 2))
}

/** The glass icon set (24dp, tinted by the caller). */
object GlassIcons {
    val check: ImageVector = iosIcon("check", line(5f, 14f, 29f, 24f, 39f, 42f, 18f))
    val checkBold: ImageVector = iosIcon("checkBold", line(7.5f, 14f, 29f, 24f, 39f, 42f, 18f))
    val chevronRight: ImageVector = iosIcon("chevronRight", line(5f, 22f, 14f, 35f, 28f, 22f, 42f), mirror = true)
    val close: ImageVector = iosIcon("close", seg(16f, 16f, 40f, 40f, 5f) + seg(40f, 16f, 16f, 40f, 5f))
    val search: ImageVector = iosIcon("search", ring(24f, 24f, 13f, 5f) + seg(34f, 34f, 45f, 45f, 6f))
    val refresh: ImageVector = iosIcon(
        "refresh",
        arc(28f, 28f, 15f, -40f, 250f, 5f) + shape(34f to 9f, 46f to 12f, 38f to 22f),
    )
    val shield: ImageVector = iosIcon(
        "shield",
        shape(28f to 6f, 45f to 12f, 45f to 27f, 41f to 38f, 28f to 50f, 15f to 38f, 11f to 27f, 11f to 12f) +
            hole(28f to 11f, 40f to 15.5f, 40f to 27f, 37f to 35.5f, 28f to 44f, 19f to 35.5f, 16f to 27f, 16f to 15.5f),
    )
    val doc: ImageVector = iosIcon(
        "doc",
        shape(13f to 7f, 35f to 7f, 44f to 16f, 44f to 49f, 13f to 49f) +
            hole(17.5f to 11.5f, 32f to 11.5f, 39.5f to 19f, 39.5f to 44.5f, 17.5f to 44.5f) +
            seg(21f, 25f, 36f, 25f, 3.5f) + seg(21f, 32f, 36f, 32f, 3.5f) + seg(21f, 39f, 31f, 39f, 3.5f),
    )
    private val mapShape = listOf(7f to 14f, 20f to 9f, 36f to 15f, 49f to 10f, 49f to 42f, 36f to 47f, 20f to 41f, 7f to 46f)
    val map: ImageVector = iosIcon(
        "map",
        sub(mapShape, hole = false) +
            hole(11.5f to 17f, 18f to 14.5f, 18f to 38f, 11.5f to 40.5f) +
            hole(22.5f to 14.5f, 33.5f to 18.5f, 33.5f to 41.5f, 22.5f to 37.5f) +
            hole(38f to 18.5f, 44.5f to 16f, 44.5f to 39f, 38f to 41.5f),
    )
    val mapFill: ImageVector = iosIcon("mapFill", sub(mapShape, hole = false))
    val speed: ImageVector = iosIcon("speed", arc(28f, 32f, 18f, 160f, 380f, 5f) + seg(28f, 32f, 38f, 20f, 5f) + dot(28f, 32f, 4.5f))
    val gauge: ImageVector = iosIcon(
        "gauge",
        arc(28f, 30f, 19f, 145f, 395f, 5f) + seg(28f, 30f, 20f, 19f, 4.5f) + dot(28f, 30f, 5f) +
            seg(14f, 44f, 42f, 44f, 4f),
    )
    val down: ImageVector = iosIcon("down", seg(28f, 9f, 28f, 44f, 5f) + line(5f, 15f, 32f, 28f, 45f, 41f, 32f))
    val up: ImageVector = iosIcon("up", seg(28f, 12f, 28f, 47f, 5f) + line(5f, 15f, 24f, 28f, 11f, 41f, 24f))
    val house: ImageVector = iosIcon(
        "house",
        line(5f, 7f, 28f, 28f, 9f, 49f, 28f) + frame(14f, 26f, 28f, 21f, 3f, 5f) + rect(24f, 34f, 8f, 13f),
    )
    val server: ImageVector = iosIcon(
        "server",
        rect(9f, 9f, 38f, 16f, 5f) + dotHole(17f, 17f, 2.6f) + rect(9f, 31f, 38f, 16f, 5f) + dotHole(17f, 39f, 2.6f),
    )
    val cloud: ImageVector = iosIcon(
        "cloud",
        dot(20f, 32f, 10f) + dot(31f, 25f, 13f) + dot(40f, 34f, 8f) + rect(12f, 31f, 30f, 11f, 4f),
    )
    val lock: ImageVector = iosIcon(
        "lock",
        arc(28f, 22f, 9.5f, 180f, 360f, 5f) + seg(18.5f, 22f, 18.5f, 27f, 5f) + seg(37.5f, 22f, 37.5f, 27f, 5f) +
            rect(11f, 25f, 34f, 25f, 6f) + dotHole(28f, 35f, 3.2f) + rect(26.5f, 38.4f, 3f, 5f, hole = true),
    )
    val logs: ImageVector = iosIcon(
        "logs",
        dot(12f, 15f, 3.3f) + seg(20f, 15f, 46f, 15f, 4.5f) +
            dot(12f, 28f, 3.3f) + seg(20f, 28f, 46f, 28f, 4.5f) +
            dot(12f, 41f, 3.3f) + seg(20f, 41f, 38f, 41f, 4.5f),
    )
    val routing: ImageVector = iosIcon(
        "routing",
        line(5f, 14f, 48f, 14f, 32f, 38f, 14f) + shape(32f to 9f, 45f to 11f, 40f to 22f) +
            seg(14f, 32f, 30f, 44f, 5f) + dot(14f, 48f, 4f),
    )
    val apps: ImageVector = iosIcon(
        "apps",
        rect(8f, 8f, 17f, 17f, 5f) + rect(31f, 8f, 17f, 17f, 5f) + rect(8f, 31f, 17f, 17f, 5f) + rect(31f, 31f, 17f, 17f, 5f),
    )
    val gear: ImageVector = iosIcon(
        "gear",
        (0 until 8).joinToString("") { turned(28f + 17f * cos(PI * it / 4).toFloat(), 28f + 17f * sin(PI * it / 4).toFloat(), 8f, 9f, 45f * it) } +
            dot(28f, 28f, 16f) + dotHole(28f, 28f, 6.5f),
    )
    val antenna: ImageVector = iosIcon(
        "antenna",
        dot(28f, 24f, 4.5f) + seg(28f, 28f, 28f, 49f, 5f) +
            arc(28f, 24f, 11f, 135f, 225f, 4.5f) + arc(28f, 24f, 11f, -45f, 45f, 4.5f) +
            arc(28f, 24f, 19f, 140f, 220f, 4.5f) + arc(28f, 24f, 19f, -40f, 40f, 4.5f),
    )
    val bolt: ImageVector = iosIcon("bolt", shape(32f to 4f, 12f to 32f, 26f to 32f, 22f to 52f, 44f to 22f, 30f to 22f))
    val globe: ImageVector = iosIcon(
        "globe",
        ring(28f, 28f, 19f, 4.5f) + seg(10f, 28f, 46f, 28f, 4f) +
            sub(circlePts(0f, 0f, 1f).map { (x, y) -> 28f + x * 10.5f to 28f + y * 21f }, hole = false) +
            sub(circlePts(0f, 0f, 1f).map { (x, y) -> 28f + x * 6.5f to 28f + y * 17f }, hole = true),
    )
    val pin: ImageVector = iosIcon(
        "pin",
        sub(circlePts(28f, 22f, 15f).filter { it.second < 30f } + listOf(28f to 51f), hole = false) + dotHole(28f, 22f, 6f),
    )
    val sync: ImageVector = iosIcon(
        "sync",
        arc(28f, 28f, 16f, 200f, 330f, 5f) + shape(43f to 14f, 46f to 27f, 34f to 24f) +
            arc(28f, 28f, 16f, 20f, 150f, 5f) + shape(13f to 42f, 10f to 29f, 22f to 32f),
    )
    val pencil: ImageVector = iosIcon(
        "pencil",
        turned(31f, 25f, 9f, 32f, 45f) + shape(12f to 44f, 14.5f to 35.5f, 20.5f to 41.5f) +
            turned(41.5f, 14.5f, 9f, 6f, 45f),
    )
}
