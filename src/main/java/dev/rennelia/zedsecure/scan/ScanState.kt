/*
 * Immutable snapshot of a scan's settings, progress, results, counters and outcome; every field
 * has a default, so ScanState() describes an idle scan.
 */
package dev.rennelia.zedsecure.scan

/**
 * As a data class it is changed with copy(), which keeps every field not named.
 */
data class ScanState(
    val running: Boolean = false,
    val request: ScanRequest? = null,
    val progress: ScanProgress? = null,
    val results: List<ResolverResult> = emptyList(),
    val found: Long = 0,
    val interceptedBy: String? = null,
    val warnings: List<String> = emptyList(),
    val reason: String? = null,
    val error: String? = null,
    val startedAt: Long = 0,
    /** True when the [results] list was restored rather than built by this run. */
    val restored: Boolean = false,
    /** End-to-end validation counters. */
    val e2eQueued: Int = 0,
    val e2eDone: Int = 0,
    val e2ePassed: Int = 0,
)
