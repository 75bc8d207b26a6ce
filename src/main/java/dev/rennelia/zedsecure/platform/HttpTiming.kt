/*
 * Holds size and timing measurements of one HTTP response, mixing nanosecond durations with a
 * millisecond server time.
 */
package dev.rennelia.zedsecure.platform

class HttpTiming(
    /** Response body size in bytes. */
    val bytes: Long,
    /** Total wall-clock time from request start to body end. */
    val wallNanos: Long,
    /** Time to first byte. */
    val ttfbNanos: Long,
    /** Server-side time in milliseconds. */
    val serverMillis: Double,
)
