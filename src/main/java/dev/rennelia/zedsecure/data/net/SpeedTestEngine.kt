/*
 * Runs a timed network speed test against an HTTP speed server, optionally through a local SOCKS
 * port, and streams progress and results as a SpeedTestState flow. run() walks the fixed SCHEDULE
 * in order: idle pings go through latency(), and bandwidth sets go through runSet(). runSet()
 * calls request() for each transfer and publish() after each sample, while a probe coroutine pings
 * over a second link and publishLoaded() turns those pings into loaded latency. The run's mutable
 * fields (spent, idlePings, sets, the two finished flags and measId) are reset when run() starts
 * and are shared by all these steps. scoresOf() grades the final state, and cancel() only sets a
 * flag that the loops and the byte callback check.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.platform.Endpoints
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.time.TimeSource

/**
 * Speed test modelled on Cloudflare's measurement.
 *
 *  - Bandwidth is the **90th percentile of per-request speeds**
 *    (`speed = bytes·8·1.005 ÷ time`), using only requests that took at
 *    least [MIN_REQUEST_MS].
 *  - Latency is the **median idle ping** (server processing time subtracted
 *    out).
 *  - A direction stops early once even the fastest request of a set took
 *    longer than [FINISH_REQUEST_MS].
 *  - Sizes grow from 100 kB, so a slow link finishes sooner.
 *  - **Loaded latency** is sampled on a separate probe link while each set
 *    runs, and kept per transfer direction.
 *  - Download sets above [MAX_DOWNLOAD_BYTES] are skipped, and no request is
 *    started that would go over [dataLimitBytes].
 */
class SpeedTestEngine(
    private val socksPort: Int?,
    private val dataLimitBytes: Long? = null,
    private val host: String = Endpoints.get("speedHost", HOST)
) {
    /**
     * Backing flow; every step writes through update and copy, so fields set by earlier steps
     * (meta, ping, samples) are kept.
     */
    private val _state = MutableStateFlow(SpeedTestState())
    val state: StateFlow<SpeedTestState> = _state.asStateFlow()

    @Volatile
    internal var stopped = false

    /**
     * Only raises the flag. The loop stops before its next request or ping, a transfer in progress
     * sees it because the byte callback returns false, and run() then ends in the Stopped phase.
     */
    fun cancel() {
        stopped = true
    }

    /** Bytes used so far this run (requests + responses both sides). */
    private var spent = 0L

    /**
     * Idle ping results in ms for the whole run; their median becomes pingMs and their jitter
     * becomes jitterMs.
     */
    private val idlePings = mutableListOf<Double>()
    /**
     * Every bandwidth set started this run, in both directions and in schedule order; publish()
     * and loadedPoints() select them by direction.
     */
    private val sets = mutableListOf<SetResult>()
    /**
     * Once set, later sets of that direction are skipped and its probe loop ends. It is set by the
     * finish rule, the data limit, a 403/413 reply or the download size cap.
     */
    private var downFinished = false
    private var upFinished = false
    /**
     * Random run id sent with every request; it is regenerated in run().
     */
    private var measId: String = ""

    /**
     * One finished transfer: the requested size, the measured duration in ms and the rate in bits
     * per second.
     */
    internal class Sample(val bytes: Long, val durationMs: Double, val bps: Double)

    /**
     * Samples and loaded-latency pings of one schedule entry.
     */
    internal class SetResult(val upload: Boolean, val bytes: Long) {
        val samples = mutableListOf<Sample>()
        // Loaded-latency samples taken during this set. Shared with the probe
        // coroutine, so access is synchronized.
        val side = mutableListOf<Double>()
    }

    /**
     * Resets all run state first, so the same engine can run again after a finish, a stop or an
     * error.
     */
    suspend fun run() {
        stopped = false
        idlePings.clear()
        sets.clear()
        spent = 0
        downFinished = false
        upFinished = false
        // Sixteen random decimal digits, for example 4803917256601384.
        measId = (1..16).map { Random.nextInt(10) }.joinToString("")

        // Monotonic start mark; every state update reports the time elapsed since here.
        val started = TimeSource.Monotonic.markNow()
        _state.value = SpeedTestState(phase = SpeedTestPhase.Ping)

        // One connection for measurement, a second one for loaded-latency probes.
        val link = openSpeedLink(host, socksPort)
        // A second connection, so probe pings travel on their own link while link carries the
        // transfer.
        val probe = openSpeedLink(host, socksPort)
        // SupervisorJob keeps a failing probe coroutine from cancelling the scope; the scope
        // itself is cancelled in finally.
        val sideScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        try {
            // fetchMeta swallows its own failures, so a missing /meta never aborts the test.
            fetchMeta(link)

            // Total number of requests in the plan, for progress.
            val planned = SCHEDULE.sumOf {
                // With the current SCHEDULE this is 42 pings plus 58 transfers, so planned is 100
                // and each counted step adds 0.01 to progress.
                when (it) {
                    is Measurement.Latency -> it.count
                    is Measurement.Bandwidth -> it.count
                }
            }
            // Counts every planned step, skipped ones included, so progress keeps the same scale
            // when sets are skipped.
            var done = 0
            for (m in SCHEDULE) {
                // A cancel stops the schedule between entries, and the final state below becomes
                // Stopped.
                if (stopped) break
                when (m) {
                    is Measurement.Latency -> {
                        repeat(m.count) {
                            // return@repeat only skips this iteration, so after a cancel the
                            // remaining iterations do nothing.
                            if (stopped) return@repeat
                            // Idle pings count toward data usage (count = true). A null result
                            // from an error or a non-2xx reply is dropped but still advances
                            // progress.
                            val ping = latency(link, "idle", true)
                            if (ping != null) idlePings.add(ping)
                            done++
                            _state.update {
                                // During the Ping phase the live reading shows the last ping in
                                // ms, and a failed ping keeps the previous reading. Pings between
                                // later sets leave the live rate unchanged.
                                it.copy(
                                    pingMs = if (idlePings.isNotEmpty()) SpeedTestMath.percentile(idlePings, 0.5) else null,
                                    jitterMs = SpeedTestMath.jitter(idlePings),
                                    liveMbps = if (it.phase == SpeedTestPhase.Ping) ping ?: it.liveMbps else it.liveMbps,
                                    progress = done.toFloat() / planned,
                                    durationMs = started.elapsedNow().inWholeMilliseconds
                                )
                            }
                        }
                        // Thrown only when no idle ping of the run so far has answered and the run
                        // was not cancelled; the catch below reports it as Error with this
                        // message.
                        if (idlePings.isEmpty() && !stopped) error("No latency response")
                    }

                    is Measurement.Bandwidth -> when {
                        (if (m.upload) upFinished else downFinished) -> done += m.count
                        // An already finished direction is caught by the check above first. With
                        // MAX_DOWNLOAD_BYTES at 100_000_000, the 100 MB set still runs because it
                        // is not greater, while the 250 MB set is always skipped.
                        !m.upload && m.bytes > MAX_DOWNLOAD_BYTES -> {
                            // Download sets above the cap are skipped entirely.
                            downFinished = true
                            done += m.count
                        }
                        else -> {
                            val before = done
                            runSet(link, probe, sideScope, m) {
                                done++
                                done.toFloat() / planned
                            }
                            done = before + m.count
                        }
                    }
                }
            }

            // Both a normal finish and a cancel zero the live reading and clear the step. Only
            // Done forces progress to 1 and computes scores.
            if (stopped) {
                _state.update {
                    it.copy(
                        phase = SpeedTestPhase.Stopped,
                        liveMbps = 0.0,
                        liveStep = null,
                        durationMs = started.elapsedNow().inWholeMilliseconds
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        phase = SpeedTestPhase.Done,
                        liveMbps = 0.0,
                        progress = 1f,
                        liveStep = null,
                        durationMs = started.elapsedNow().inWholeMilliseconds,
                        scores = scoresOf(it)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so that it propagates to the caller, and finally
            // still closes both links.
            throw e
        } catch (t: Throwable) {
            // For any other failure, a run that was cancelled reports Stopped with no error
            // message; otherwise it reports Error with the exception's message.
            _state.update {
                it.copy(
                    phase = if (stopped) SpeedTestPhase.Stopped else SpeedTestPhase.Error,
                    error = if (stopped) null else (t.message ?: "Speed test failed"),
                    liveMbps = 0.0,
                    liveStep = null,
                    durationMs = started.elapsedNow().inWholeMilliseconds,
                    // Keep scores for whatever was already measured.
                    scores = if (it.hasResults) scoresOf(it) else null
                )
            }
        } finally {
            // Runs on every exit path: it stops any probe coroutine still running, then closes
            // both links.
            sideScope.cancel()
            link.close()
            probe.close()
        }
    }

    // --- /meta -----------------------------------------------------------------

    private suspend fun fetchMeta(link: SpeedLink) {
        // Reads a string field, treating non-primitives, JSON null and blank strings as absent.
        fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        // Meta is optional; a failed request or an unparsable body just leaves meta unset.
        val response = try {
            link.get("/meta", keepBody = true)
        } catch (_: Throwable) {
            return
        }
        // Counted before parsing, so the bytes are tracked even if the body is not JSON.
        spent += response.transferBytes
        val root = try {
            Json.parseToJsonElement(response.body ?: "").jsonObject
        } catch (_: Throwable) {
            return
        }
        // colo may be an object holding iata and city, or a plain string at the root. The object's
        // iata wins, and the root string is the fallback.
        val colo = root["colo"] as? JsonObject
        _state.update {
            it.copy(
                dataUsedBytes = spent,
                meta = SpeedMeta(
                    root.text("clientIp"),
                    root.text("asOrganization"),
                    root.text("asn")?.toLongOrNull(),
                    colo?.text("iata") ?: root.text("colo"),
                    colo?.text("city"),
                    root.text("country"),
                    root.text("city")
                )
            )
        }
    }

    // --- measurements ----------------------------------------------------------

    internal suspend fun latency(link: SpeedLink, during: String, count: Boolean): Double? {
        // bytes=0 requests an empty download, so the timing is the round trip itself. during tags
        // the request as idle, download or upload.
        val response = try {
            link.get("/__down?bytes=0&measId=$measId&during=$during")
        } catch (_: Throwable) {
            return null
        }
        // Probe pings pass count = false, so they never add to spent or dataUsedBytes.
        if (count) spent += response.transferBytes
        // Non-2xx answers and thrown errors both yield null, so callers simply skip the sample.
        if (response.status !in 200..299) return null
        return pingOf(response)
    }

    /** ping = ttfb − server processing time, floored at 0. */
    private fun pingOf(response: SpeedResponse): Double {
        // Example: a ttfb of 35 ms with a server time of 5 ms gives 30 ms, and a server time above
        // ttfb gives 0. When serverTimeMs returns null, nothing is subtracted.
        val serverMs = SpeedTestMath.serverTimeMs(response.serverTiming) ?: 0.0
        return max(0.0, response.ttfbMs - serverMs)
    }

    /**
     * Runs one bandwidth entry. It registers the SetResult and runs up to m.count transfers on
     * link while a probe coroutine samples loaded latency. It then applies the finish rule and
     * republishes loaded latency.
     */
    private suspend fun runSet(
        link: SpeedLink,
        probe: SpeedLink,
        sideScope: CoroutineScope,
        m: Measurement.Bandwidth,
        onProgress: () -> Float
    ) {
        // Added to sets before any transfer, so publish() and loadedPoints() already see it.
        val set = SetResult(upload = m.upload, bytes = m.bytes)
        sets.add(set)
        _state.update {
            it.copy(
                phase = if (m.upload) SpeedTestPhase.Upload else SpeedTestPhase.Download,
                liveMbps = 0.0,
                liveStep = SpeedStep(m.upload, m.bytes, 0, m.count)
            )
        }

        // Sample loaded latency on the probe link while the set runs. These
        // pings are not counted toward data usage.
        val side = sideScope.launch {
            // Loops until a cancel or until this direction is marked finished; otherwise it ends
            // when runSet cancels it in its finally.
            while (!stopped && ((m.upload && !upFinished) || (!m.upload && !downFinished))) {
                // Each round waits 20 ms, pings, then waits 420 ms, so a probe goes out roughly
                // every 440 ms plus the ping's own time.
                delay(SIDE_START_MS)
                val p = latency(probe, if (m.upload) "upload" else "download", false)
                if (p != null) {
                    // Locked on the list because loadedPoints() copies it from the run coroutine.
                    synchronized(set.side) { set.side.add(p) }
                    publishLoaded()
                }
                delay(SIDE_START_MS + LOADED_THROTTLE_MS)
            }
        }
        // Fastest duration among the usable samples of this set, used by the finish rule.
        var lastMin = Double.POSITIVE_INFINITY
        try {
            var i = 0
            while (i < m.count && !stopped) {
                // Stop this direction before a request would go over the data limit.
                val limit = dataLimitBytes
                // Example: with a 150_000_000 limit, spent at 140_000_000 and a 25_000_000 set,
                // the total of 165_000_000 is over the limit, so the whole direction ends here.
                // Only the payload size is checked, not headers or replies.
                if (limit != null && spent + m.bytes > limit) {
                    if (m.upload) upFinished = true else downFinished = true
                    break
                }
                val sample = request(link, m)
                // request() may mark the direction finished on a 403 or 413 reply; the set then
                // ends at once.
                if (if (m.upload) upFinished else downFinished) break
                // A null sample still uses up one of the m.count attempts, because i is
                // incremented regardless.
                if (sample != null) {
                    synchronized(set.samples) { set.samples.add(sample) }
                    lastMin = min(lastMin, sample.durationMs)
                    publish(m, set, i + 1, onProgress())
                }
                i++
            }
        } finally {
            // cancelAndJoin waits for the probe to stop, so no ping lands in this set after it
            // ends, even when request() throws.
            side.cancelAndJoin()
        }

        // Once even the fastest request of a set took over FINISH_REQUEST_MS,
        // the remaining sets of this direction are skipped.
        if (!m.bypassFinishRule && set.samples.isNotEmpty() && lastMin > FINISH_REQUEST_MS) {
            // Example: if the fastest request of a 10 MB download set took 1,200 ms, downloads
            // finish and the 25 MB and 100 MB download sets are skipped. The warmup bypasses this
            // rule, and a set with no samples never triggers it.
            if (m.upload) upFinished = true else downFinished = true
        }
        // A final recompute, so the totals include this set's last samples and pings.
        publishLoaded()
    }

    /** Returns null when the request yields no usable sample. */
    private suspend fun request(link: SpeedLink, m: Measurement.Bandwidth): Sample? {
        // Bytes moved by this request so far, fed by the callback; they are added to spent only
        // when the request ends.
        var moving = 0L
        var tick = TimeSource.Monotonic.markNow()
        // Called by the link as bytes move; it returns false once cancel() has been called.
        val onBytes: (Long) -> Boolean = {
            moving += it
            if (tick.elapsedNow().inWholeMilliseconds >= LIVE_TICK_MS) {
                // Throttled live update of the data counter while bytes are moving.
                tick = TimeSource.Monotonic.markNow()
                // dataUsedBytes shows spent plus this request's in-flight bytes, updated at most
                // every 250 ms.
                _state.update { it.copy(dataUsedBytes = spent + moving) }
            }
            !stopped
        }
        val response = try {
            if (m.upload) {
                link.post("/__up?measId=$measId", m.bytes, onBytes)
            } else {
                link.get("/__down?bytes=${m.bytes}&measId=$measId", onBytes = onBytes)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A failed request still counts the bytes it moved; failures after
            // cancel() are discarded instead of rethrown.
            spent += moving
            // Without a cancel the error propagates out of runSet, and run() reports Error.
            if (!stopped) throw t
            return null
        }
        // An upload adds the posted payload plus the response's transferBytes; a download counts
        // transferBytes only.
        spent += (if (m.upload) m.bytes else 0L) + response.transferBytes

        // 403/413: the server refused the transfer — keep the completed sets,
        // stop the direction. Anything else non-2xx is a real failure.
        if (response.status == 403 || response.status == 413) {
            if (m.upload) upFinished = true else downFinished = true
            return null
        }
        // Raised as SpeedHttpException, which run() reports as Error.
        if (response.status !in 200..299) throw SpeedHttpException(response.status)

        val ping = pingOf(response)
        // For an upload the whole time to first byte is the duration; for a download it is the
        // corrected ping plus the payload time.
        val duration =
            if (m.upload) response.ttfbMs
            else ping + response.payloadMs
        if (duration <= 0) return null
        // Example upload: 1,000,000 bytes in 80 ms gives 8,040,000 bits, or 100.5 Mbps. A download
        // uses the measured transferBytes without the 1.005 factor and falls back to m.bytes·1.005
        // when none were counted; 1,000,000 bytes in 20 + 60 ms gives 100 Mbps.
        val bits =
            if (m.upload) m.bytes * 8.0 * 1.005
            else 8.0 * (if (response.transferBytes > 0) response.transferBytes.toDouble() else m.bytes * 1.005)
        val bps = bits / (duration / 1000.0)
        // Drops NaN, infinite or non-positive rates.
        if (!bps.isFinite() || bps <= 0) return null
        return Sample(m.bytes, duration, bps)
    }

    /**
     * Recomputes the direction's result from every sample of every set in that direction, not only
     * the current set.
     */
    private fun publish(m: Measurement.Bandwidth, set: SetResult, done: Int, progress: Float) {
        val all = sets.filter { it.upload == m.upload }.flatMap { it.samples }
        // Takes the 90th percentile over rates from requests of at least 10 ms.
        val held = SpeedTestMath.percentile(
            all.filter { it.durationMs >= MIN_REQUEST_MS }.map { it.bps },
            BANDWIDTH_PERCENTILE
        )
        // A non-positive percentile leaves the previous download or upload figure in place.
        val mbps = if (held > 0) held / 1e6 else null
        val fromAll = all.map { SpeedSample(it.bps / 1e6) }
        // The live figure is the latest sample of this set, or 0 if the set has none yet.
        val last = set.samples.lastOrNull()?.let { it.bps / 1e6 } ?: 0.0
        _state.update {
            it.copy(
                liveMbps = last,
                downSamples = if (!m.upload) fromAll else it.downSamples,
                upSamples = if (m.upload) fromAll else it.upSamples,
                downloadMbps = if (!m.upload && mbps != null) mbps else it.downloadMbps,
                uploadMbps = if (m.upload && mbps != null) mbps else it.uploadMbps,
                progress = progress,
                dataUsedBytes = spent,
                liveStep = SpeedStep(m.upload, m.bytes, done, m.count)
            )
        }
    }

    /**
     * Example: a 100 kB set whose fastest request took 40 ms supplies no points, while a 10 MB set
     * at 800 ms does. The last 20 points across qualifying sets, in schedule order, are kept.
     */
    private fun loadedPoints(upload: Boolean): List<Double> = sets
        .filter { it.upload == upload && synchronized(it.samples) { it.samples.isNotEmpty() &&
            it.samples.minOf { s -> s.durationMs } >= LOADED_MIN_REQUEST_MS } }
        .flatMap { s -> synchronized(s.side) { s.side.toList() } }
        .takeLast(LOADED_MAX_POINTS)

    /**
     * Called from the probe coroutine after each ping and from runSet after each set.
     */
    private fun publishLoaded() {
        val down = loadedPoints(false)
        val up = loadedPoints(true)
        _state.update {
            val downPing = if (down.isNotEmpty())
                SpeedTestMath.percentile(down, LATENCY_PERCENTILE) else null
            val upPing = if (up.isNotEmpty())
                SpeedTestMath.percentile(up, LATENCY_PERCENTILE) else null
            it.copy(
                loadedPingMs = listOfNotNull(downPing, upPing).maxOrNull(),
                downLoadedPingMs = downPing,
                upLoadedPingMs = upPing,
                downLoadedJitterMs = SpeedTestMath.jitter(down),
                upLoadedJitterMs = SpeedTestMath.jitter(up)
            )
        }
    }

    // --- scoring ---------------------------------------------------------------

    private fun scoresOf(state: SpeedTestState): SpeedScores {
        // Packet loss isn't measured, so it always scores 0 points.
        val points = HashMap<String, Int>()
        // Included so that every grade's required list can be met; as 0 it adds nothing to any
        // total.
        points["packetLoss"] = 0
        state.pingMs?.let { points["latency"] = SpeedTestMath.scale(it, LATENCY_POINTS_AT, LATENCY_POINTS) }
        state.jitterMs?.let { points["jitter"] = SpeedTestMath.scale(it, JITTER_POINTS_AT, JITTER_POINTS) }
        // Rates are converted back to bits per second to match BANDWIDTH_POINTS_AT.
        state.downloadMbps?.let { points["download"] = SpeedTestMath.scale(it * 1e6, BANDWIDTH_POINTS_AT, BANDWIDTH_POINTS) }
        state.uploadMbps?.let { points["upload"] = SpeedTestMath.scale(it * 1e6, BANDWIDTH_POINTS_AT, BANDWIDTH_POINTS) }
        // The loaded-latency increase uses the worse of the two directions.
        val idle = state.pingMs
        val loaded = listOfNotNull(state.downLoadedPingMs, state.upLoadedPingMs).maxOrNull()
        // Needs both an idle ping and at least one loaded ping. Otherwise the key is missing, and
        // every grade comes out null.
        if (idle != null && loaded != null) {
            points["loadedLatencyIncrease"] =
                SpeedTestMath.scale(loaded - idle, LATENCY_POINTS_AT, LATENCY_POINTS)
        }

        // Returns null if any required point is missing. A negative sum is floored at 0 and then
        // mapped through breaks onto the values 0 to 4, which are used as positions in
        // SpeedGrade.entries.
        fun grade(required: List<String>, breaks: DoubleArray): SpeedGrade? {
            if (!required.all { it in points }) return null
            val total = max(0, required.sumOf { points.getValue(it) })
            val index = SpeedTestMath.scale(total.toDouble(), breaks, intArrayOf(0, 1, 2, 3, 4))
            return SpeedGrade.entries[index]
        }
        // Streaming also needs download points, gaming ignores bandwidth, and videocall adds
        // jitter.
        val streaming = grade(
            listOf("latency", "packetLoss", "download", "loadedLatencyIncrease"),
            doubleArrayOf(15.0, 20.0, 40.0, 60.0)
        )
        val gaming = grade(
            listOf("latency", "packetLoss", "loadedLatencyIncrease"),
            doubleArrayOf(5.0, 15.0, 25.0, 30.0)
        )
        val videocall = grade(
            listOf("latency", "jitter", "packetLoss", "loadedLatencyIncrease"),
            doubleArrayOf(5.0, 15.0, 25.0, 40.0)
        )
        return SpeedScores(streaming = streaming, gaming = gaming, rtc = videocall)
    }

    companion object {
        /**
         * Default host; the constructor's host parameter overrides it.
         */
        const val HOST = "speed.cloudflare.com"

        /** A set whose fastest request takes longer than this ends its direction. */
        const val FINISH_REQUEST_MS = 1_000.0

        /** Requests shorter than this are left out of the bandwidth percentile. */
        const val MIN_REQUEST_MS = 10.0
        /**
         * Percentile for bandwidth; LATENCY_PERCENTILE is the median used for loaded latency.
         */
        const val BANDWIDTH_PERCENTILE = 0.9
        const val LATENCY_PERCENTILE = 0.5

        /**
         * Extra pause after each probe ping, on top of SIDE_START_MS.
         */
        const val LOADED_THROTTLE_MS = 400L

        /** How many recent in-flight samples feed each loaded-latency value. */
        const val LOADED_MAX_POINTS = 20

        /** Only sets whose fastest request took at least this long supply loaded-latency samples. */
        const val LOADED_MIN_REQUEST_MS = 250.0

        /** Header overhead added to the payload when estimating transferred bits. */
        const val HEADER_FRACTION = 0.005

        /** Download sets requesting more than this are skipped. */
        const val MAX_DOWNLOAD_BYTES = 100_000_000L

        /** Saver-mode data limit. */
        const val SAVER_LIMIT_BYTES = 150_000_000L

        /**
         * Wait before each probe ping, and also part of the pause after it.
         */
        private const val SIDE_START_MS = 20L

        /** Minimum interval between live data-counter updates during a request. */
        private const val LIVE_TICK_MS = 250L

        /** Point curves for the quality scores. */
        private val LATENCY_POINTS_AT = doubleArrayOf(10.0, 20.0, 50.0, 100.0, 500.0)
        /**
         * Each points array has one more entry than its breakpoint array.
         */
        private val LATENCY_POINTS = intArrayOf(20, 10, 5, 0, -10, -20)
        private val JITTER_POINTS_AT = doubleArrayOf(10.0, 20.0, 100.0, 500.0)
        private val JITTER_POINTS = intArrayOf(10, 5, 0, -10, -20)
        /**
         * Breakpoints in bits per second, so 1e7 is 10 Mbps.
         */
        private val BANDWIDTH_POINTS_AT = doubleArrayOf(1e6, 1e7, 5e7, 1e8)
        private val BANDWIDTH_POINTS = intArrayOf(0, 5, 10, 20, 30)

        /**
         * Request sets in order: idle pings, a 100 kB download warmup, then
         * download and upload sets of growing size, each preceded by a pair
         * of idle pings.
         */
        val SCHEDULE: List<Measurement> = buildList {
            // Two pings right after /meta, before any transfer.
            add(Measurement.Latency(2))
            // Warmup; exempt from the finish rule.
            add(Measurement.Bandwidth(false, 100_000, 1, bypassFinishRule = true))
            // The main block of idle pings.
            add(Measurement.Latency(20))
            add(Measurement.Bandwidth(false, 100_000, 9))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(false, 1_000_000, 8))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(true, 100_000, 8))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(true, 1_000_000, 6))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(false, 10_000_000, 6))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(true, 10_000_000, 4))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(false, 25_000_000, 4))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(true, 25_000_000, 4))
            add(Measurement.Latency(2))
            // Runs only if downloads have not finished earlier; it is the largest download the
            // size cap allows.
            add(Measurement.Bandwidth(false, 100_000_000, 3))
            add(Measurement.Latency(2))
            add(Measurement.Bandwidth(true, 50_000_000, 3))
            add(Measurement.Latency(2))
            // Above MAX_DOWNLOAD_BYTES, so run() always skips it and only counts its two steps
            // toward progress.
            add(Measurement.Bandwidth(false, 250_000_000, 2))
        }
    }
}
