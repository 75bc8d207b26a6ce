/*
 * Turns raw byte rates and second counts into short display strings, using Locale.US so the
 * decimal point never depends on device locale.
 */
package dev.rennelia.zedsecure.ui.glass

import java.util.Locale

/** Formats a transfer rate as a value/unit pair, like "4.8" to "MB/s" or "120" to "KB/s". */
fun glassRate(bytesPerSecond: Long): Pair<String, String> {
    val us = Locale.US
    return when {
        // Negative rates fall into this branch and are clamped, so -5 shows as "0" B/s.
        bytesPerSecond < 1024 -> String.format(us, "%d", bytesPerSecond.coerceAtLeast(0)) to "B/s"
        bytesPerSecond < 1024 * 1024 -> {
            val kb = bytesPerSecond / 1024.0
            // Below 10 KB/s one decimal is kept, so 5000 gives "4.9"; above that the value is
            // truncated, so 12800 gives "12".
            val v = if (kb < 10.0) String.format(us, "%.1f", kb) else String.format(us, "%d", kb.toInt())
            v to "KB/s"
        }
        bytesPerSecond < 1024L * 1024L * 1024L -> {
            val mb = bytesPerSecond / (1024.0 * 1024.0)
            String.format(us, "%.1f", mb) to "MB/s"
        }
        else -> {
            val gb = bytesPerSecond / (1024.0 * 1024.0 * 1024.0)
            String.format(us, "%.2f", gb) to "GB/s"
        }
    }
}

/** Uptime: h:mm:ss when an hour or more, mm:ss under an hour. */
fun glassElapsed(totalSeconds: Int): String {
    val us = Locale.US
    // For 3725 seconds this yields h=1, m=2, s=5, printed as "1:02:05".
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) String.format(us, "%d:%02d:%02d", h, m, s)
    else String.format(us, "%02d:%02d", m, s)
}
