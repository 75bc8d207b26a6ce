/*
 * Measures servers. tcpPing times a plain TCP connect to the server. realDelay measures a real
 * request through the server: it builds a probe config for the profile (Xray JSON, or sing-box
 * JSON for servers only sing-box runs) listening on a free loopback port, locks that port with
 * the process's LocalProxyAuth credentials, starts the core through CoreRunner, waits for the port
 * to answer, and times one HTTP GET of the test URL through it. Any failure gives -1; a result
 * above 0 is the delay in ms. OpenVPN and IKEv2 profiles, which no core here runs, get a TCP ping.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.core.CoreRunner
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import dev.rennelia.zedsecure.domain.config.SingBoxJson
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.config.XrayJsonBuilder
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.LogLevel
import dev.rennelia.zedsecure.platform.rawHttpViaSocks
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** TCP and real-delay tests. */
object PingService {

    const val DEFAULT_URL = "https://www.gstatic.com/generate_204"
    private const val CONNECT_MS = 5_000
    private const val CORE_START_MS = 8_000L
    private const val REQUEST_MS = 10_000

    /** Probe configs: global routing, no sniffing, quiet logs. */
    private val probeSettings = AppSettings(logLevel = LogLevel.Warning, sniffing = false)

    /** Connect time to [host]:[port] in ms (at least 1), or -1 when it fails. */
    suspend fun tcpPing(host: String, port: Int): Long = withContext(Dispatchers.IO) {
        runCatching {
            Socket().use { s ->
                val start = System.nanoTime()
                s.connect(InetSocketAddress(host, port), CONNECT_MS)
                ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
            }
        }.getOrDefault(-1L)
    }

    /** The delay of one request to [url] through [profile], or -1. */
    suspend fun realDelay(profile: VpnProfile, url: String = DEFAULT_URL): Long {
        if (profile.link.isEmpty()) return tcpPing(profile.address, profile.port)
        val json = runCatching { probeConfig(profile, freePort()).second }.getOrNull() ?: return -1
        return realDelay(json, url)
    }

    /** The delay of one request to [url] through a core running the probe config [json], or -1. */
    suspend fun realDelay(json: String, url: String = DEFAULT_URL): Long = withContext(Dispatchers.IO) {
        val root = runCatching { SingBoxJson.parse(json) as JsonObject }.getOrNull() ?: return@withContext -1L
        val singBox = isSingBox(root)
        val port = inboundPort(root, singBox) ?: return@withContext -1L
        // One pair for every probe: tests running at once must not replace each other's pair.
        val credentials = synchronized(LocalProxyAuth) { LocalProxyAuth.current ?: LocalProxyAuth.begin() }
        val secured = if (singBox) LocalProxyAuth.secureSingBox(json, credentials) else LocalProxyAuth.secureXray(json, credentials, port)
        val process = runCatching {
            CoreRunner.start(if (singBox) VpnManager.Core.SingBox else VpnManager.Core.Xray, secured)
        }.getOrNull() ?: return@withContext (-1L).also { probePorts.remove(port) }
        try {
            // Drain the core's output so it never blocks on a full pipe.
            Thread { runCatching { process.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) } }
                .apply { isDaemon = true }.start()
            val deadline = System.currentTimeMillis() + CORE_START_MS
            while (!answers(port)) {
                if (!process.isAlive || System.currentTimeMillis() > deadline) return@withContext -1L
                delay(50)
            }
            runCatching {
                val start = System.nanoTime()
                val r = rawHttpViaSocks("GET", url, mapOf("User-Agent" to "Mozilla/5.0"), null, port, REQUEST_MS, REQUEST_MS, 0)
                val ms = (System.nanoTime() - start) / 1_000_000
                // A core that died (its port taken) leaves the answer to whoever holds the port.
                if (r.status in 200..399 && process.isAlive) ms.coerceAtLeast(1) else -1L
            }.getOrDefault(-1L)
        } finally {
            process.destroy()
            if (!process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
            probePorts.remove(port)
        }
    }

    /**
     * The probe config for [profile] on [port]: (true for sing-box, its JSON). Throws when no
     * core here runs the profile.
     */
    fun probeConfig(profile: VpnProfile, port: Int): Pair<Boolean, String> {
        if (XrayJsonBuilder.runsOnSingBox(profile)) return true to SingBoxJson.config(profile, probeSettings, port)
        val server = profile.config ?: throw IllegalArgumentException("no core runs ${profile.name}")
        return false to XrayJsonBuilder.build(server, probeSettings, null, port)
    }

    /** Ports handed to probes whose cores have not ended yet. */
    private val probePorts = java.util.Collections.synchronizedSet(HashSet<Int>())

    /** A loopback port free right now and handed to no other running probe. */
    fun freePort(): Int {
        while (true) {
            val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
            if (probePorts.add(port)) return port
        }
    }

    private fun isSingBox(root: JsonObject): Boolean =
        (root["inbounds"] as? JsonArray)?.any { ((it as? JsonObject)?.get("tag") as? JsonPrimitive)?.content == "zed-local" } == true

    private fun inboundPort(root: JsonObject, singBox: Boolean): Int? {
        val inbound = (root["inbounds"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return null
        return (inbound[if (singBox) "listen_port" else "port"] as? JsonPrimitive)?.intOrNull
    }

    private fun answers(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200); true }
    }.getOrDefault(false)
}
