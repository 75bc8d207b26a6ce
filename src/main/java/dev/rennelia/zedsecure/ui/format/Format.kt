/*
 * Text forms for numbers the screens show: byte counts, transfer rates, elapsed time, and a wrapper
 * that keeps left-to-right runs (addresses, numbers with units) whole inside right-to-left text.
 */
package dev.rennelia.zedsecure.ui.format

import java.util.Locale

private val BYTE_UNITS = listOf("B", "KB", "MB", "GB", "TB")
private val RATE_UNITS = listOf("B/s", "KB/s", "MB/s", "GB/s")

/** A byte count in 1024-based units with one decimal above bytes: 1536 gives "1.5 KB". */
fun formatBytes(bytes: Long): String {
    val (value, unit) = scale(bytes.coerceAtLeast(0L), BYTE_UNITS)
    return "$value $unit"
}

/** Receiver form of [formatBytes]. */
@JvmName("formatBytesOf")
fun Long.formatBytes(): String = formatBytes(this)

/** A rate in bytes per second as a (value, unit) pair: 2_500_000 gives ("2.4", "MB/s"). */
fun formatRate(bps: Long): Pair<String, String> = scale(bps.coerceAtLeast(0L), RATE_UNITS)

/** Elapsed seconds as m:ss under an hour, else h:mm:ss: 75 gives "1:15", 3_725 gives "1:02:05". */
fun formatElapsed(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.ROOT, "%d:%02d", m, sec)
}

/**
 * Wraps [s] in a left-to-right isolate (U+2066 … U+2069) so it keeps its order in RTL text. Under a
 * left-to-right locale [s] stays as it is: the isolate changes nothing there, and the desktop's text
 * measure counts its marks with negative letter spacing too, cutting units such as " ms" off.
 */
fun ltrIsolate(s: String): String =
    if (java.awt.ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight) s else "\u2066$s\u2069"

/** Receiver form of [ltrIsolate]. */
@JvmName("ltrIsolateOf")
fun String.ltrIsolate(): String = ltrIsolate(this)

/** Divides by 1024 until the value fits the unit; whole numbers below the second unit. */
private fun scale(amount: Long, units: List<String>): Pair<String, String> {
    var value = amount.toDouble()
    var i = 0
    while (value >= 1024 && i < units.lastIndex) {
        value /= 1024
        i++
    }
    val text = if (i == 0) amount.toString() else String.format(Locale.ROOT, "%.1f", value)
    return text to units[i]
}
