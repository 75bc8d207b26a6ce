/*
 * Loopback servers the config tests talk to: a JDK HTTP server (subscription bodies, a 204 probe
 * target, a page), and Debian's v2ray (/usr/bin/v2ray) acting as a VLESS-over-websocket server.
 * Test support only; every address is 127.0.0.1.
 */
package dev.rennelia.zedsecure.config

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** A loopback HTTP server answering [routes] (path -> (status, headers, body)). */
class LocalHttp(routes: Map<String, Triple<Int, Map<String, String>, String>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        for ((path, answer) in routes) createContext(path) { ex ->
            val (status, headers, body) = answer
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
            if (status != 204) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        start()
    }
    val port: Int get() = server.address.port
    fun url(path: String) = "http://127.0.0.1:$port$path"
    override fun close() = server.stop(0)
}

/** Debian's v2ray running as a VLESS + websocket server on a free loopback port. */
class V2rayVlessServer(val uuid: String, val wsPath: String = "/ws") : AutoCloseable {
    val port = freePort()
    private val config: File = Files.createTempFile("v2ray-server", ".json").toFile().apply {
        writeText(
            """{"log":{"loglevel":"warning"},"inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"vless",
            "settings":{"clients":[{"id":"$uuid"}],"decryption":"none"},
            "streamSettings":{"network":"ws","wsSettings":{"path":"$wsPath"}}}],
            "outbounds":[{"protocol":"freedom"}]}""",
        )
    }
    private val process: Process = ProcessBuilder(V2RAY, "-config", config.path).redirectErrorStream(true)
        .redirectOutput(File(config.path + ".log")).start()

    init {
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "v2ray server did not start: " + File(config.path + ".log").readText() }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        config.delete()
    }

    companion object {
        const val V2RAY = "/usr/bin/v2ray"
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** Points the app's data folder at a fresh temp folder and its Xray command at v2ray. */
        fun useV2rayAsCore(): File {
            check(File(V2RAY).canExecute()) { "$V2RAY is missing (apt-get install v2ray)" }
            val dir = Files.createTempDirectory("zed-config").toFile()
            System.setProperty("zedsecure.dataDir", dir.path)
            System.setProperty("zedsecure.xrayCommand", "$V2RAY -config {config}")
            return dir
        }
    }
}
