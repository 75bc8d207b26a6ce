/*
 * Stands where the desktop has no TUN counters: a byte-counting TCP relay on the public local port
 * (127.0.0.1:10808) in front of the core, which listens on a private loopback port. Every
 * connection is piped both ways unchanged (the core still checks the SOCKS5 password); bytes from
 * clients count as upload, bytes back as download.
 */
package dev.rennelia.zedsecure.core

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

/** Relays 127.0.0.1:[port] to 127.0.0.1:[target], counting bytes. */
class TrafficRelay(private val port: Int, private val target: Int) {

    /** Bytes clients sent through the relay. */
    val up = AtomicLong()

    /** Bytes sent back to clients. */
    val down = AtomicLong()

    @Volatile private var server: ServerSocket? = null
    private val open = java.util.Collections.synchronizedSet(HashSet<Socket>())

    /** Binds the port; throws IOException when another program holds it. */
    fun start() {
        val s = ServerSocket()
        try {
            s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 128)
        } catch (e: IOException) {
            s.close()
            throw IOException("listen tcp 127.0.0.1:$port: bind: address already in use", e)
        }
        server = s
        Thread({
            while (!s.isClosed) {
                val client = runCatching { s.accept() }.getOrNull() ?: break
                Thread({ serve(client) }, "relay-conn").apply { isDaemon = true }.start()
            }
        }, "relay-accept").apply { isDaemon = true }.start()
    }

    /** Closes the port and every relayed connection. */
    fun stop() {
        runCatching { server?.close() }
        server = null
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } }
    }

    private fun serve(client: Socket) {
        val core = Socket()
        open.add(client); open.add(core)
        try {
            client.tcpNoDelay = true
            core.tcpNoDelay = true
            core.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), target), 5_000)
            val back = Thread({ pump(core, client, down) }, "relay-down").apply { isDaemon = true; start() }
            pump(client, core, up)
            back.join()
        } catch (_: Exception) {
        } finally {
            runCatching { client.close() }
            runCatching { core.close() }
            open.remove(client); open.remove(core)
        }
    }

    private fun pump(from: Socket, to: Socket, counter: AtomicLong) {
        val buf = ByteArray(32 * 1024)
        try {
            val inp = from.getInputStream()
            val out = to.getOutputStream()
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                counter.addAndGet(n.toLong())
            }
        } catch (_: IOException) {
        } finally {
            // Half-close so the other direction can finish its last bytes.
            runCatching { to.shutdownOutput() }
        }
    }
}
