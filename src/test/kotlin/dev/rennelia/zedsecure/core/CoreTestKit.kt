/*
 * What the core tests share: starting the local stand-ins from stubs/ (the one outside server, a
 * v2ray server process standing for a remote proxy server), pointing every outside address setting
 * at them, and waiting for the tunnel's state.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object CoreTestKit {

    /** The stubs folder (tests run in the project folder). */
    val stubs: File = File("stubs").absoluteFile

    /** A running stubs/outside.py. */
    class Outside(val process: Process, val http: Int, val dns: Int) : AutoCloseable {
        val base = "http://127.0.0.1:$http"
        override fun close() {
            process.destroy()
            process.waitFor()
        }
    }

    /** Starts the outside server and points every outside setting at it. */
    fun startOutside(vararg extra: String): Outside {
        val p = ProcessBuilder(listOf("python3", File(stubs, "outside.py").path) + extra)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
        val line = p.inputStream.bufferedReader().readLine() ?: error("outside.py did not start")
        val o = Json.parseToJsonElement(line).jsonObject
        val out = Outside(p, o["http"]!!.jsonPrimitive.int, o["dns"]!!.jsonPrimitive.int)
        val b = out.base
        mapOf(
            "ipwho" to "$b/ipwho/", "ipapi" to "$b/ipapi/", "ipify" to "$b/ipify", "doh" to "$b/doh/resolve?name=",
            "rdap" to "$b/rdap/ip/", "ipInfo" to "$b/ipwho/", "pingUrl" to "$b/generate_204",
            "dnsProbe" to "127.0.0.1", "dnsProbePort" to "${out.dns}", "warp" to "$b/warp/v0a4471/reg",
            "speedHost" to "127.0.0.1", "speedPort" to "${out.http}", "speedScheme" to "http",
            "xrayCommand" to "v2ray -config {config}",
            "singBoxCommand" to "python3 ${File(stubs, "sing-box.py").path} run -c {config}",
            "dataDir" to Files.createTempDirectory("zedsecure-test").toString(),
        ).forEach { (k, v) -> System.setProperty("zedsecure.$k", v) }
        return out
    }

    /** A free loopback port. */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** A v2ray process serving vmess for [uuid] on a free port, going out directly. */
    fun startVmessServer(uuid: String): Pair<Process, Int> {
        val port = freePort()
        val file = File.createTempFile("vmess-server", ".json")
        file.writeText(
            """{"log":{"loglevel":"warning"},
              "inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"vmess","settings":{"clients":[{"id":"$uuid","alterId":0}]}}],
              "outbounds":[{"protocol":"freedom"}]}"""
        )
        val p = ProcessBuilder("v2ray", "-config", file.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) return p to port
            Thread.sleep(100)
        }
        p.destroy()
        error("vmess server did not start")
    }

    /** A running tunnel: a vmess server and VpnManager connected to it. */
    class Tunnel(private val server: Process) : AutoCloseable {
        override fun close() {
            VpnManager.disconnect()
            awaitState(ConnectionState.Idle)
            server.destroy()
            server.waitFor()
        }
    }

    /**
     * A test class's stand-ins, as a JUnit class rule: the outside server started with [args] and,
     * with [tunnel], VpnManager connected through a local vmess server; both end after the class.
     */
    class StandIns(private vararg val args: String, private val tunnel: Boolean = false) : org.junit.rules.ExternalResource() {
        lateinit var outside: Outside
        private var open: Tunnel? = null

        override fun before() {
            outside = startOutside(*args)
            if (tunnel) open = connectTunnel()
        }

        override fun after() {
            open?.close()
            outside.close()
        }
    }

    /** Connects VpnManager to a fresh local vmess server and waits for Connected. */
    fun connectTunnel(): Tunnel {
        val uuid = java.util.UUID.randomUUID().toString()
        val (process, port) = startVmessServer(uuid)
        VpnManager.connect(vmessProfile(port, uuid), AppSettings())
        val s = awaitState(ConnectionState.Connected)
        check(s.state == ConnectionState.Connected) { "not connected: ${s.error}" }
        return Tunnel(process)
    }

    /** A profile holding the vmess share link of the local server on [port]. */
    fun vmessProfile(port: Int, id: String, name: String = "Loopback vmess"): VpnProfile {
        val json = """{"v":"2","ps":"$name","add":"127.0.0.1","port":"$port","id":"$id","aid":"0","scy":"auto","net":"tcp","type":"none","tls":""}"""
        return VpnProfile(id = "vmess-$port", name = name, link = "vmess://" + Base64.getEncoder().encodeToString(json.toByteArray()),
            address = "127.0.0.1", port = port)
    }

    /** Waits up to [ms] for the tunnel to reach [state]; returns the last status. */
    fun awaitState(state: ConnectionState, ms: Long = 20_000): VpnManager.Status {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            val s = VpnManager.status.value
            if (s.state == state) return s
            Thread.sleep(50)
        }
        return VpnManager.status.value
    }
}
