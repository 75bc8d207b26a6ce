/*
 * Keeps the geoip and geosite files present by watching connection state and downloading them when
 * the settings call for geo files and one is missing. Automatic attempts pass through a per-state
 * throttle, while fetchNow skips it. Both paths share one mutex, so downloads never overlap. A
 * successful download made while the tunnel is connected is announced on ready.
 */
package dev.rennelia.zedsecure.data.assets

import dev.rennelia.zedsecure.core.LogBus
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.config.RuleValidation
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.domain.model.RoutingMode
import dev.rennelia.zedsecure.platform.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** True when the configuration references a file from the geo asset directory. */
fun AppSettings.usesGeoFiles(): Boolean =
    blockAds ||
        routingMode == RoutingMode.BypassIran ||
        routingMode == RoutingMode.BypassLanAndIran ||
        RoutingMigration.effectiveRulesets(this).any { rule ->
            rule.enabled &&
                (rule.domain.any { RuleValidation.isGeoDomain(it) } ||
                    rule.ip.any { RuleValidation.isGeoIp(it) })
        }

/**
 * Keeps the geo assets (geoip / geosite) present whenever routing rules need them.
 *
 * Watches the connection state and, when idle or connected, downloads the files if the settings
 * use geo files and one of them is missing.
 */
object GeoAutoFetch {

    /**
     * Held around every download and around reads and writes of the two timestamps below.
     */
    private val lock = Mutex()
    /**
     * Set on the first start call so that later calls return without launching a second collector.
     */
    private var started = false
    /**
     * Time of the last automatic attempt while idle. It starts at 0, so the first attempt always
     * clears the throttle.
     */
    private var lastDirect = 0L
    private var lastProxied = 0L

    /** Emits after the geo files were downloaded while a tunnel is connected. */
    private val _ready = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The buffer of one lets tryEmit in download leave a signal for a slow collector without
     * suspending.
     */
    val ready: SharedFlow<Unit> = _ready.asSharedFlow()

    /** Minimum interval between automatic download attempts, tracked separately for the
     *  connected and the idle state. */
    private const val RETRY_MS = 10 * 60 * 1000L

    /** Starts the observer once; call from a long-lived scope. */
    fun start(scope: CoroutineScope, geo: GeoAssets, settings: () -> AppSettings) {
        if (started) return
        started = true
        scope.launch {
            VpnManager.status
                .map { it.state }
                .distinctUntilChanged()
                .collect { state ->
                    if (state != ConnectionState.Idle && state != ConnectionState.Connected) {
                        return@collect
                    }
                    // settings is read again on each change. runCatching keeps a thrown error from
                    // ending the collection.
                    runCatching { fetchIfNeeded(geo, settings(), connected = state == ConnectionState.Connected) }
                }
        }
    }

    /** Downloads the geo assets right now, bypassing the retry throttle. Returns whether the
     *  download succeeded. */
    suspend fun fetchNow(geo: GeoAssets, settings: AppSettings): Boolean =
        lock.withLock { download(geo, settings) }

    private suspend fun fetchIfNeeded(geo: GeoAssets, settings: AppSettings, connected: Boolean): Unit =
        lock.withLock {
            // Only when the settings use geo files and one of them is missing.
            if (!settings.usesGeoFiles() || geo.allPresent()) return@withLock

            val now = currentTimeMillis()
            // With RETRY_MS at 600000, a connected attempt at t=0 blocks connected retries until
            // t=600000, but an idle attempt at t=1000 still runs.
            val last = if (connected) lastProxied else lastDirect
            // Throttle attempts per state so repeated state changes don't retry immediately.
            if (now - last < RETRY_MS) return@withLock
            // The time is stored before downloading, so a failed attempt also counts toward the
            // throttle.
            if (connected) lastProxied = now else lastDirect = now

            download(geo, settings)
        }

    /** Downloads both geo files from the selected source. Returns whether the download
     *  succeeded. */
    private suspend fun download(geo: GeoAssets, settings: AppSettings): Boolean {
        LogBus.append("I/GeoAssets: downloading geoip and geosite for the routing rules")
        val src = settings.geoFilesSource
        val ok = geo.downloadAll(src)
        if (ok) {
            LogBus.append("I/GeoAssets: geo files are ready")
            // Signal a connected tunnel that the files are now available.
            if (VpnManager.status.value.state == ConnectionState.Connected) {
                _ready.tryEmit(Unit)
            }
        } else {
            LogBus.append("W/GeoAssets: could not download the geo files; rules that use geosite or geoip stay off until they are in Settings › Assets")
        }
        return ok
    }

}
