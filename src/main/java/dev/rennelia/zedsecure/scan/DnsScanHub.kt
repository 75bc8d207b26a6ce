/*
 * Runs one resolver scan at a time over a ScanBackend session and publishes its ScanState.
 * start writes the request as the session's config, polls event batches (JSON arrays of the
 * scanner's NDJSON lines: progress, result, warning, intercepted, done), merges results by
 * endpoint on top of any restored ones, saves a checkpoint every CHECKPOINT_MS and at the end,
 * and runs the end-to-end plan on good results. stop closes the session's input; the scanner then
 * ends with a last "done". resume starts again from a checkpoint, skipping what it walked.
 */
package dev.rennelia.zedsecure.scan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The app's one scanner session. */
object DnsScanHub {

    /** JSON of requests, events, checkpoints and found lists. */
    val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true; coerceInputValues = true }

    private const val POLL_MS = 400
    private const val CHECKPOINT_MS = 5_000L

    private val _state = MutableStateFlow(ScanState())

    /** The current or last scan. */
    val state: StateFlow<ScanState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var session: Pair<ScanBackend, Long>? = null

    /**
     * Starts [request] on [backend] with [restored] results shown first; [onCheckpoint] gets a
     * checkpoint while it runs and null once the scan finished on its own. [e2e] tests good results
     * through a tunnel. Ignored while a scan runs.
     */
    fun start(
        backend: ScanBackend,
        request: ScanRequest,
        restored: List<ResolverResult> = emptyList(),
        e2e: E2ePlan? = null,
        onCheckpoint: (ScanCheckpoint?) -> Unit = {},
    ) {
        if (job?.isActive == true) return
        val now = System.currentTimeMillis()
        _state.value = ScanState(
            running = true, request = request, results = sortResults(restored),
            found = restored.count { it.alive }.toLong(), startedAt = now, restored = restored.isNotEmpty(),
        )
        job = scope.launch { run(backend, request, restored, e2e, onCheckpoint) }
    }

    /** Starts the request of [checkpoint] again after the targets it already walked. */
    fun resume(backend: ScanBackend, checkpoint: ScanCheckpoint, e2e: E2ePlan? = null, onCheckpoint: (ScanCheckpoint?) -> Unit = {}) =
        start(backend, checkpoint.request.copy(resumeAt = checkpoint.walked), checkpoint.results, e2e, onCheckpoint)

    /** Asks the running scan to end; its results stay. */
    fun stop() {
        session?.let { (backend, handle) -> runCatching { backend.stop(handle) } }
    }

    /** A checkpoint of the current state, null without a request. */
    fun checkpoint(): ScanCheckpoint? {
        val s = _state.value
        val request = s.request ?: return null
        return ScanCheckpoint(request, request.resumeAt + (s.progress?.walked ?: 0), request.targets.size.toLong(), s.results, System.currentTimeMillis())
    }

    private suspend fun run(
        backend: ScanBackend,
        request: ScanRequest,
        restored: List<ResolverResult>,
        e2e: E2ePlan?,
        onCheckpoint: (ScanCheckpoint?) -> Unit,
    ) {
        val byEndpoint = LinkedHashMap<String, ResolverResult>()
        restored.forEach { byEndpoint[it.endpoint] = it }
        var finished = false
        val handle = try {
            backend.start(json.encodeToString(ScanRequest.serializer(), request))
        } catch (t: Throwable) {
            _state.update { it.copy(running = false, error = t.message ?: t.toString()) }
            return
        }
        session = backend to handle
        var lastCheckpoint = System.currentTimeMillis()
        try {
            while (true) {
                val batch = backend.poll(handle, POLL_MS) ?: break
                val events = runCatching { json.parseToJsonElement(batch) as? JsonArray }.getOrNull() ?: continue
                var done = false
                for (ev in events) {
                    val o = ev as? JsonObject ?: continue
                    when ((o["type"] as? JsonPrimitive)?.contentOrNull) {
                        "progress" -> {
                            val p = runCatching { json.decodeFromJsonElement(ScanProgress.serializer(), o) }.getOrNull() ?: continue
                            _state.update { it.copy(progress = p) }
                        }
                        "result" -> {
                            val r = runCatching { json.decodeFromJsonElement(ResolverResult.serializer(), o["result"]!!) }.getOrNull() ?: continue
                            byEndpoint[r.endpoint] = r
                            val list = sortResults(byEndpoint.values.toList())
                            _state.update { it.copy(results = list, found = list.count { x -> x.alive }.toLong()) }
                        }
                        "warning" -> (o["text"] as? JsonPrimitive)?.contentOrNull?.let { w ->
                            _state.update { it.copy(warnings = it.warnings + w) }
                        }
                        "intercepted" -> (o["by"] as? JsonPrimitive)?.contentOrNull?.let { by ->
                            _state.update { it.copy(interceptedBy = by) }
                        }
                        "done" -> {
                            done = true
                            val reason = (o["reason"] as? JsonPrimitive)?.contentOrNull
                            finished = reason == "finished"
                            _state.update {
                                it.copy(reason = reason, error = (o["error"] as? JsonPrimitive)?.contentOrNull)
                            }
                        }
                    }
                }
                val now = System.currentTimeMillis()
                if (now - lastCheckpoint >= CHECKPOINT_MS) {
                    lastCheckpoint = now
                    checkpoint()?.let { runCatching { onCheckpoint(it) } }
                }
                if (done) break
            }
        } catch (t: Throwable) {
            _state.update { it.copy(error = t.message ?: t.toString()) }
        } finally {
            session = null
            runCatching { backend.free(handle) }
        }
        if (e2e != null) runE2e(e2e)
        runCatching { onCheckpoint(if (finished) null else checkpoint()) }
        _state.update { it.copy(running = false) }
    }

    /** Tests the alive results scoring at least the plan's minimum through its tunnel. */
    private suspend fun runE2e(plan: E2ePlan) {
        if (!plan.tester.supports(plan.profile)) return
        val queue = _state.value.results.filter { it.alive && it.score >= plan.minScore }
        _state.update { it.copy(e2eQueued = queue.size, e2eDone = 0, e2ePassed = 0) }
        val gate = Semaphore(plan.concurrency.coerceAtLeast(1))
        kotlinx.coroutines.coroutineScope {
            queue.map { r ->
                async {
                    gate.withPermit {
                        val probe = runCatching { plan.tester.test(plan.profile, r.endpoint, plan.full, plan.url, plan.timeoutMs) }
                            .getOrElse { TunnelProbe(ok = false, error = it.message) }
                        _state.update { s ->
                            s.copy(
                                results = s.results.map { if (it.endpoint == r.endpoint) it.copy(e2e = probe) else it },
                                e2eDone = s.e2eDone + 1,
                                e2ePassed = s.e2ePassed + if (probe.ok) 1 else 0,
                            )
                        }
                    }
                }
            }.awaitAll()
        }
    }

    private fun sortResults(list: List<ResolverResult>) = list.sortedWith(compareByDescending<ResolverResult> { it.alive }.thenByDescending { it.score }.thenBy { it.rtt })
}
