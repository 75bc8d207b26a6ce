/*
 * The speed test's published state: phase, live reading, progress, samples, the final figures,
 * loaded latency, data used, grades and the error of a failed run. SpeedTestEngine replaces it
 * with copy() at each step; every field defaults, so SpeedTestState() is a test not yet started.
 */
package dev.rennelia.zedsecure.data.net

/** One snapshot of a speed test. */
data class SpeedTestState(
    val phase: SpeedTestPhase = SpeedTestPhase.Idle,
    /** Median idle ping, ms. */
    val pingMs: Double? = null,
    val jitterMs: Double? = null,
    /** Latest transfer rate in Mbps; during the ping phase the latest ping in ms. */
    val liveMbps: Double = 0.0,
    /** 0..1 over the planned requests. */
    val progress: Float = 0f,
    val durationMs: Long = 0L,
    val downSamples: List<SpeedSample> = emptyList(),
    val upSamples: List<SpeedSample> = emptyList(),
    val downloadMbps: Double? = null,
    val uploadMbps: Double? = null,
    val dataUsedBytes: Long = 0L,
    val liveStep: SpeedStep? = null,
    val meta: SpeedMeta? = null,
    val loadedPingMs: Double? = null,
    val downLoadedPingMs: Double? = null,
    val upLoadedPingMs: Double? = null,
    val downLoadedJitterMs: Double? = null,
    val upLoadedJitterMs: Double? = null,
    val error: String? = null,
    val scores: SpeedScores? = null,
) {
    /** Something was measured. */
    val hasResults: Boolean get() = pingMs != null || downloadMbps != null || uploadMbps != null

    /** The test is in one of its measuring phases. */
    val running: Boolean
        get() = phase == SpeedTestPhase.Ping || phase == SpeedTestPhase.Download || phase == SpeedTestPhase.Upload
}
