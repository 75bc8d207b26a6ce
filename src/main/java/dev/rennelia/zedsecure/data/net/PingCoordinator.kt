/*
 * Runs one real-delay test over many profiles at a time, in the background. progress is null
 * while idle and holds the done / total counts while a run goes, so it doubles as the busy flag
 * (SubscriptionAutoUpdate waits for it to turn null). start hands the profile ids to prepare,
 * tests the profiles with at most `concurrency` cores at once through each profile's chain config,
 * reports every result to sink (-1 = failed) with the country when detectCountry is on, then calls
 * finish and after and goes idle. With mtuProbe a WireGuard server that fails is tried once more
 * at the minimum MTU of 1280.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.domain.config.Protocol
import dev.rennelia.zedsecure.domain.config.ShareLink
import dev.rennelia.zedsecure.domain.config.VpnProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Batch real-delay tests. */
object PingCoordinator {

    /** Counts of a running test. */
    data class Progress(val done: Int, val total: Int)

    private val _progress = MutableStateFlow<Progress?>(null)

    /** The running test's progress, or null when idle. */
    val progress: StateFlow<Progress?> = _progress.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    /**
     * Starts testing [profiles]; returns false (and does nothing) when a test already runs.
     */
    fun start(
        profiles: List<VpnProfile>,
        mtuProbe: Boolean,
        concurrency: Int,
        delayUrl: String,
        chainConfig: (VpnProfile) -> String,
        prepare: (List<String>) -> Unit,
        detectCountry: Boolean,
        sink: (String, Int, String?) -> Unit,
        finish: () -> Unit,
        after: () -> Unit,
    ): Boolean {
        synchronized(lock) {
            if (_progress.value != null) return false
            _progress.value = Progress(0, profiles.size)
        }
        val url = delayUrl.ifBlank { PingService.DEFAULT_URL }
        scope.launch {
            try {
                prepare(profiles.map { it.id })
                val permits = Semaphore(concurrency.coerceIn(1, 64))
                coroutineScope {
                    for (p in profiles) launch {
                        permits.withPermit {
                            val ms = test(p, url, mtuProbe, chainConfig)
                            val country = if (ms > 0 && detectCountry) GeoLookup.countryOf(p.address) else null
                            sink(p.id, if (ms > 0) ms.toInt() else -1, country)
                            synchronized(lock) { _progress.value = _progress.value?.let { it.copy(done = it.done + 1) } }
                        }
                    }
                }
                finish()
                after()
            } finally {
                _progress.value = null
            }
        }
        return true
    }

    private suspend fun test(p: VpnProfile, url: String, mtuProbe: Boolean, chainConfig: (VpnProfile) -> String): Long {
        if (p.link.isEmpty()) return PingService.tcpPing(p.address, p.port)
        val ms = runCatching { chainConfig(p) }.getOrNull()?.let { PingService.realDelay(it, url) } ?: -1L
        val c = p.config
        if (ms > 0 || !mtuProbe || c == null || c.protocol != Protocol.WIREGUARD || c.wireguardMtu == MIN_MTU) return ms
        val lower = p.copy(link = ShareLink.build(c.copy(wireguardMtu = MIN_MTU)))
        return runCatching { chainConfig(lower) }.getOrNull()?.let { PingService.realDelay(it, url) } ?: -1L
    }

    private const val MIN_MTU = 1280
}
