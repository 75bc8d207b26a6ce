/*
 * The arithmetic of the speed test: percentiles with linear interpolation, jitter as the mean
 * change between consecutive pings, the server's processing time from a Server-Timing header, and
 * the step scale that turns a value into points.
 */
package dev.rennelia.zedsecure.data.net

/** Pure helpers of SpeedTestEngine. */
object SpeedTestMath {

    private val dur = Regex("""dur=([0-9]+(?:\.[0-9]+)?)""")

    /** The [p] percentile (0..1) of [values], interpolated; 0 for an empty list. */
    fun percentile(values: List<Double>, p: Double): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val pos = (sorted.size - 1) * p.coerceIn(0.0, 1.0)
        val lo = pos.toInt()
        val hi = minOf(lo + 1, sorted.size - 1)
        return sorted[lo] + (sorted[hi] - sorted[lo]) * (pos - lo)
    }

    /** Mean absolute difference of consecutive values; null with fewer than two. */
    fun jitter(values: List<Double>): Double? {
        if (values.size < 2) return null
        return values.zipWithNext { a, b -> kotlin.math.abs(b - a) }.average()
    }

    /** The first `dur=` of a Server-Timing value, ms; null when absent. */
    fun serverTimeMs(header: String?): Double? =
        header?.let { dur.find(it)?.groupValues?.get(1)?.toDoubleOrNull() }

    /**
     * Points for [value]: [points] has one entry more than the ascending breakpoints [at], and the
     * value takes the entry after the last breakpoint it exceeds.
     */
    fun scale(value: Double, at: DoubleArray, points: IntArray): Int =
        points[at.count { value > it }]
}
