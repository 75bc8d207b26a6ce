/*
 * Runs the tunnel: the one object every screen reads the connection from. connect builds the core
 * config for the profile (Xray JSON, or sing-box JSON for servers only sing-box runs), locks the
 * local SOCKS port with fresh LocalProxyAuth credentials and starts the core as a child process
 * through CoreRunner (the commands are settings). The state walks Idle -> Connecting ->
 * Connected once the port answers a SOCKS5 greeting, and back through Disconnecting to Idle on
 * disconnect; a core that fails to start or dies ends in Error with its output classified as a
 * ConnectionFault. Every line the core prints goes to LogBus. On the desktop the app runs in proxy
 * mode only: no TUN device, no tunnel helper, no admin rights; the core listens on a private port
 * behind TrafficRelay, which holds the local port and counts the traffic. Geo files GeoAutoFetch announces
 * while connected are taken up by reconnecting.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.data.assets.GeoAutoFetch
import dev.rennelia.zedsecure.data.assets.GeoCodeReader
import dev.rennelia.zedsecure.domain.config.LocalProxy
import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.config.ServerConfig
import dev.rennelia.zedsecure.domain.config.SingBoxJson
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.config.XrayJsonBuilder
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.platform.Endpoints
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Starts, watches and stops the proxy core. */
object VpnManager {

    /** Which core runs a config. */
    enum class Core { Xray, SingBox }

    /**
     * The connection as screens show it. [sessionId] grows with every connect; [connectedAt] is the
     * wall time the port first answered (0 when not connected).
     */
    data class Status(
        val state: ConnectionState = ConnectionState.Idle,
        val sessionId: Long = 0,
        val serverName: String? = null,
        val error: String? = null,
        val fault: ConnectionFault? = null,
        val connectedAt: Long = 0,
    )

    /** Bytes through the local port this session, and the last second's rates (bytes/s). */
    data class Traffic(val upBytes: Long = 0, val downBytes: Long = 0, val upBps: Long = 0, val downBps: Long = 0)

    private val _status = MutableStateFlow(Status())

    private val _traffic = MutableStateFlow(Traffic())

    /** Traffic through the local port while connected. */
    val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    /** The current connection. */
    val status: StateFlow<Status> = _status.asStateFlow()

    /** The locked local SOCKS port while the core runs it, else null. */
    @Volatile
    var activeSocksPort: Int? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    /** The profile and settings of the last connect, for reconnecting. */
    @Volatile
    private var last: Triple<VpnProfile, AppSettings, (String) -> ServerConfig?>? = null

    init {
        // Geo files that arrive while connected take effect by reconnecting with the same profile.
        scope.launch {
            GeoAutoFetch.ready.collect {
                val (profile, settings, profileServer) = last ?: return@collect
                if (_status.value.state == ConnectionState.Connected) connect(profile, settings, profileServer)
            }
        }
    }

    /** The running core; only touched under [lock], except the watcher's read. */
    @Volatile
    private var running: Running? = null

    private class Running(val session: Long, val process: Process, val relay: TrafficRelay) {
        val tail = ArrayDeque<String>()
        @Volatile var stopping = false
    }

    /** Lines of core output kept for classifying a failure. */
    private const val TAIL_LINES = 40

    /**
     * Connects to [profile] with [settings]; returns at once. A running tunnel is replaced
     * (Reconnecting). [profileServer] gives the server of a saved profile that a routing rule
     * sends traffic through.
     */
    fun connect(profile: VpnProfile, settings: AppSettings, profileServer: (String) -> ServerConfig? = { null }) {
        last = Triple(profile, settings, profileServer)
        val session = beginSession(profile.name)
        scope.launch {
            lock.withLock {
                // The core listens on a private loopback port behind the counting relay.
                val corePort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
                val built = runCatching { configOf(profile, settings, profileServer, corePort) }
                built.onFailure {
                    if (_status.value.sessionId == session) stopCore()
                    fail(session, it.message ?: it.toString())
                }
                built.onSuccess { (core, json) -> start(session, core, json, corePort) }
            }
        }
    }

    /** The core and its JSON for [profile]: sing-box for servers only it runs, else Xray. */
    private fun configOf(profile: VpnProfile, appSettings: AppSettings, profileServer: (String) -> ServerConfig?, port: Int): Pair<Core, String> {
        // Resolvers the scanner picked for this server replace the remote DNS of the settings.
        val settings = if (profile.resolvers.isEmpty()) appSettings else appSettings.copy(remoteDns = profile.resolvers.joinToString(","))
        if (XrayJsonBuilder.runsOnSingBox(profile)) return Core.SingBox to SingBoxJson.config(profile, settings, port)
        val server = profile.config
            ?: throw IllegalArgumentException("invalid config: ${profile.name} is not supported on this desktop")
        val geo = GeoCodeReader.readFor(GeoAssets.shared.dir, RoutingMigration.effectiveRulesets(settings))
        return Core.Xray to XrayJsonBuilder.build(server, settings, geo, port, profileServer)
    }

    /** Stops the tunnel; returns at once. */
    fun disconnect() {
        val current = _status.value
        if (current.state == ConnectionState.Idle) return
        // A newer session id makes a connect still under way give up.
        val session = current.sessionId + 1
        _status.value = current.copy(state = ConnectionState.Disconnecting, sessionId = session)
        scope.launch {
            lock.withLock {
                stopCore()
                if (_status.value.sessionId == session) _status.value = Status(sessionId = session)
            }
        }
    }

    /** True when our tunnel is up or changing, or any VPN-like interface is up on this machine. */
    fun deviceVpnActive(): Boolean {
        val s = _status.value.state
        if (s.isActive || s.isTransitioning) return true
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList().any { nic ->
                nic.isUp && !nic.isLoopback && VPN_NAMES.any { nic.name.startsWith(it) }
            }
        }.getOrDefault(false)
    }

    private val VPN_NAMES = listOf("tun", "tap", "wg", "ppp", "utun", "ipsec", "zt")

    private fun beginSession(serverName: String): Long {
        val before = _status.value
        val session = before.sessionId + 1
        val state = if (before.state == ConnectionState.Connected) ConnectionState.Reconnecting else ConnectionState.Connecting
        _status.value = Status(state = state, sessionId = session, serverName = serverName)
        return session
    }

    /** Runs [json] (listening on [corePort]) on [core] for [session]; called under [lock]. */
    private suspend fun start(session: Long, core: Core, json: String, corePort: Int) {
        stopCore()
        if (_status.value.sessionId != session) return
        val port = LocalProxy.SOCKS_PORT
        val relay = TrafficRelay(port, corePort)
        try {
            relay.start()
        } catch (e: IOException) {
            fail(session, e.message ?: e.toString())
            return
        }
        // Fresh credentials for this run; only clients given them can use the port.
        val credentials = LocalProxyAuth.begin()
        val secured = when (core) {
            Core.Xray -> LocalProxyAuth.secureXray(json, credentials, corePort)
            Core.SingBox -> LocalProxyAuth.secureSingBox(json, credentials)
        }
        if (secured == json) {
            relay.stop()
            LocalProxyAuth.end()
            fail(session, "invalid config: no local SOCKS inbound to lock")
            return
        }
        val process = try {
            CoreRunner.start(core, secured, if (core == Core.Xray) "xray" else "sing-box")
        } catch (e: IOException) {
            relay.stop()
            LocalProxyAuth.end()
            fail(session, e.message ?: "Cannot run program: $e")
            return
        }
        val run = Running(session, process, relay)
        running = run
        LogBus.append("I/VpnManager: ${core.name} started for ${_status.value.serverName}")
        readOutput(run, LogSource.Core)
        watch(run)

        // Connected once the port answers a SOCKS5 greeting.
        val deadline = System.currentTimeMillis() + Endpoints.int("coreStartMs", 10_000)
        while (true) {
            if (_status.value.sessionId != session) return
            if (!process.isAlive) return // the watcher reports the failure
            if (answers(corePort)) break
            if (System.currentTimeMillis() > deadline) {
                stopCore()
                fail(session, tailText(run) + "\nthe core did not open port $port: timed out")
                return
            }
            delay(100)
        }
        activeSocksPort = port
        _status.value = _status.value.copy(state = ConnectionState.Connected, connectedAt = System.currentTimeMillis(), error = null, fault = null)
        LogBus.append("I/VpnManager: connected, local SOCKS5 on 127.0.0.1:$port")
        countTraffic(run)
    }

    /** Publishes the relay's counters every second while [run] is the running core. */
    private fun countTraffic(run: Running) {
        scope.launch {
            var lastUp = 0L
            var lastDown = 0L
            while (running === run) {
                val up = run.relay.up.get()
                val down = run.relay.down.get()
                _traffic.value = Traffic(up, down, up - lastUp, down - lastDown)
                lastUp = up
                lastDown = down
                delay(1_000)
            }
            _traffic.value = Traffic()
        }
    }

    /** Stops the running core, if any, and unlocks the port; called under [lock]. */
    private fun stopCore() {
        val run = running ?: return
        run.stopping = true
        running = null
        activeSocksPort = null
        run.relay.stop()
        run.process.destroy()
        if (!run.process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) {
            run.process.destroyForcibly()
            run.process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
        }
        LocalProxyAuth.end()
        LogBus.append("I/VpnManager: core stopped")
    }

    private fun fail(session: Long, message: String) {
        if (_status.value.sessionId != session) return
        activeSocksPort = null
        LogBus.append("E/VpnManager: ${message.lineSequence().lastOrNull { it.isNotBlank() } ?: message}")
        _status.value = _status.value.copy(
            state = ConnectionState.Error,
            error = message.trim(),
            fault = ConnectionFault.classify(message),
            connectedAt = 0,
        )
    }

    /** Feeds the core's output to LogBus and keeps its tail. */
    private fun readOutput(run: Running, source: LogSource) {
        Thread({
            runCatching {
                run.process.inputStream.bufferedReader().forEachLine { raw ->
                    val line = LogBus.clean(raw)
                    if (line.isBlank()) return@forEachLine
                    synchronized(run.tail) {
                        run.tail.addLast(line)
                        while (run.tail.size > TAIL_LINES) run.tail.removeFirst()
                    }
                    LogBus.add(listOf(LogEntry(System.currentTimeMillis(), source, levelOf(line), line)))
                }
            }
        }, "core-output").apply { isDaemon = true }.start()
    }

    /** Ends the session in Error when the core exits without being asked to. */
    private fun watch(run: Running) {
        Thread({
            val code = runCatching { run.process.waitFor() }.getOrDefault(-1)
            // Give the output reader a moment to take the last lines.
            Thread.sleep(200)
            if (run.stopping) return@Thread
            scope.launch {
                lock.withLock {
                    if (running !== run) return@withLock
                    running = null
                    run.relay.stop()
                    LocalProxyAuth.end()
                    fail(run.session, tailText(run) + "\ncore stopped: exited with code $code")
                }
            }
        }, "core-watch").apply { isDaemon = true }.start()
    }

    private fun tailText(run: Running): String = synchronized(run.tail) { run.tail.joinToString("\n") }

    private fun levelOf(line: String): Char = when {
        line.contains("[Error]", true) || line.startsWith("ERROR") || line.startsWith("FATAL") -> 'E'
        line.contains("[Warning]", true) || line.startsWith("WARN") -> 'W'
        line.contains("[Debug]", true) || line.startsWith("DEBUG") -> 'D'
        else -> 'I'
    }

    /** The port takes a connection and speaks SOCKS5. */
    private fun answers(port: Int): Boolean = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 300)
            s.soTimeout = 500
            s.getOutputStream().apply { write(byteArrayOf(0x05, 0x01, 0x02)); flush() }
            s.getInputStream().read() == 0x05
        }
    }.getOrDefault(false)
}
