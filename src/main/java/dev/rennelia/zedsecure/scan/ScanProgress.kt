/*
 * Immutable, serializable snapshot of a scan's counters, rates, timings and phase flags, grouping
 * probe outcomes with deep and TCP phase totals; its one derived value is the completion fraction
 * below.
 */
package dev.rennelia.zedsecure.scan

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceIn

/**
 * Scan progress snapshot; every counter defaults to zero.
 */
@Serializable
data class ScanProgress(
    val planned: Long = 0,
    val walked: Long = 0,
    val skipped: Long = 0,
    val sent: Long = 0,
    val done: Long = 0,
    val recv: Long = 0,
    val found: Long = 0,
    val refused: Long = 0,
    val servfail: Long = 0,
    val other: Long = 0,
    val timeouts: Long = 0,
    val closed: Long = 0,
    val unreachable: Long = 0,
    val hijacked: Long = 0,
    val intercepted: Long = 0,
    val late: Long = 0,
    val rate: Int = 0,
    val targetRate: Int = 0,
    val canaryLoss: Float = 0f,
    val elapsedMs: Long = 0,
    val etaMs: Long = 0,
    val sweepDone: Boolean = false,
    val deepQueued: Long = 0,
    val deepDone: Long = 0,
    val good: Long = 0,
    val tcpPlanned: Long = 0,
    val tcpDone: Long = 0,
    val tcpFound: Long = 0,
    val captured: Long = 0,
    val root: Boolean = false,
) {
    /** Share of (planned + skipped) work that is done or skipped, clamped to 0..1. */
    val fraction: Float
        get() {
            // Skipped items count toward both sides, so planned 80, skipped 20, done 30 gives (30
            // + 20) / 100 = 0.5.
            val total = planned + skipped
            // A zero or negative total returns 0 instead of dividing. The clamp caps overcounts,
            // so planned 10, skipped 0, done 12 gives 1.2, reported as 1.
            return if (total > 0) ((done + skipped).toFloat() / total).coerceIn(0f, 1f)
            else 0f
        }
}
