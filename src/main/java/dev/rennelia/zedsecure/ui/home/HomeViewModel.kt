/*
 * The home screens' state holder. It joins the tunnel status from VpnManager, the selected server
 * from the repository, a one-second session timer, the traffic counters and the network facts from
 * NetworkInfoRepository into one ConnectionUiState (a failure also as its ConnectionFault's
 * words), and turns the home screens' taps into VpnManager calls: connect the selected server with
 * the current settings, or disconnect. It also keeps the connection-info panel's expanded flag.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.rennelia.zedsecure.core.ConnectionFault
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.data.net.NetworkInfoRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Connection state, selected server, timer and network facts for the home screens. */
class HomeViewModel(
    private val repository: ConfigRepository,
    private val store: SettingsStore,
) : ViewModel() {

    private val net = MutableStateFlow(NetworkInfo())
    private val note = MutableStateFlow<String?>(null)
    private val burst = MutableStateFlow(0)
    private val expanded = MutableStateFlow(false)

    /** Whether the connection-info panel is open. */
    val infoExpanded: StateFlow<Boolean> = expanded.asStateFlow()

    /** Wall time once a second, for the session timer. */
    private val clock = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(1000)
        }
    }

    /** The selected server: the active one, or null when none is chosen. */
    private val selected = combine(repository.profiles, repository.activeId) { profiles, id ->
        profiles.firstOrNull { it.id == id }
    }

    /** Everything the home screens draw. */
    val ui: StateFlow<ConnectionUiState> = combine(
        VpnManager.status,
        selected,
        combine(net, note, burst) { n, s, b -> Triple(n, s, b) },
        VpnManager.traffic,
        clock,
    ) { status, server, (info, statusNote, bursts), traffic, now ->
        val connected = status.state == ConnectionState.Connected
        ConnectionUiState(
            state = status.state,
            error = status.error,
            burst = bursts,
            elapsedSeconds = if (connected && status.connectedAt > 0) ((now - status.connectedAt) / 1000).toInt() else 0,
            net = info,
            // A failure reads as its classified fault (Glass shows the note under the server line).
            statusNote = statusNote ?: if (status.state == ConnectionState.Error) {
                (status.fault ?: ConnectionFault.classify(status.error.orEmpty())).let { "${it.title}: ${it.headline}" }
            } else null,
            server = server,
            localProxyAddress = VpnManager.activeSocksPort?.takeIf { connected }?.let { "127.0.0.1:$it" },
            downloadBps = traffic.downBps,
            uploadBps = traffic.upBps,
            totalDownload = traffic.downBytes,
            totalUpload = traffic.upBytes,
            shownOriginCountry = if (connected) null else info.country,
            title = if (connected) status.serverName ?: server?.name.orEmpty() else "",
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionUiState())

    /** Connects when idle or failed, disconnects (or cancels) otherwise; ignored while disconnecting. */
    fun toggleConnection() {
        when (VpnManager.status.value.state) {
            ConnectionState.Idle, ConnectionState.Error -> connect()
            ConnectionState.Disconnecting -> Unit
            else -> disconnect()
        }
    }

    /** Connects the selected server with the current settings. */
    fun connect() {
        val profile: VpnProfile? = repository.profiles.value.firstOrNull { it.id == repository.activeId.value }
        if (profile == null) {
            note.value = "Choose a server first"
            return
        }
        note.value = null
        // Rules that route through a saved profile find its server here.
        VpnManager.connect(profile, store.settings.value) { id -> repository.profiles.value.firstOrNull { it.id == id }?.config }
    }

    /** Stops the tunnel. */
    fun disconnect() {
        VpnManager.disconnect()
    }

    private var fetch: Job? = null

    /** Fetches the IP, place and ping again; a fetch still running is replaced. */
    fun refreshNetInfo() {
        fetch?.cancel()
        net.value = net.value.copy(loading = true, placeLoading = true, pingLoading = true)
        fetch = viewModelScope.launch {
            val fresh = runCatching { NetworkInfoRepository().fetchInfo() }.getOrNull()
            ensureActive()
            net.value = fresh ?: net.value.copy(loading = false, placeLoading = false, pingLoading = false)
        }
    }

    /** Measures the ping again, keeping the other facts. */
    fun refreshPing() {
        fetch?.cancel()
        net.value = net.value.copy(pingLoading = true)
        fetch = viewModelScope.launch {
            val fresh = runCatching { NetworkInfoRepository().fetchInfo() }.getOrNull()
            ensureActive()
            net.value = net.value.copy(pingMs = fresh?.pingMs ?: net.value.pingMs, pingLoading = false)
        }
    }

    /** Looks the place up again; the same full lookup as [refreshNetInfo]. */
    fun refreshPlace() = refreshNetInfo()

    /** Opens or closes the connection-info panel. */
    fun toggleExpanded() {
        expanded.value = !expanded.value
    }

    /** Opens the connection-info panel. */
    fun openInfo(@Suppress("UNUSED_PARAMETER") focus: InfoFocus) {
        expanded.value = true
    }

    /** Closes the connection-info panel. */
    fun closeInfo() {
        expanded.value = false
    }

    /** Plays the connect burst once (developer builds). */
    fun burst() {
        burst.value++
    }
}
