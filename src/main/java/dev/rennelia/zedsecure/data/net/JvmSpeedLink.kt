/*
 * Runs timed HTTP/1.1 requests over one kept TLS connection (plain TCP when the speedScheme
 * setting is http). get and post both go through
 * exchange, which runs attempt on the IO dispatcher. If a reused socket fails before any response
 * byte arrives, exchange retries once on a fresh socket. attempt opens the socket lazily through
 * ensureOpen, writes the request head and any upload, reads the status line and headers with
 * readLine, then drains the body and times each phase. The socket and its two buffered streams are
 * shared state that close clears together, so the next call reconnects. onBytes is called for each
 * written or read chunk, and returning false aborts the exchange.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.platform.socks5Handshake
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * [SpeedLink] over a **single reused TLS connection**, speaking HTTP/1.1 by hand on the raw socket.
 *
 * In tunnel mode the socket first goes through the local SOCKS5 proxy, and the TLS handshake runs
 * on top of that same socket.
 *
 * [close] is idempotent; it is also the cancellation hook, since closing the socket unblocks a
 * read pending on the IO dispatcher.
 *
 * Bodies framed by `Content-Length`, chunked encoding or end of stream are handled. Response bodies
 * are always drained, or the kept socket would desync.
 */
internal class JvmSpeedLink(
    private val host: String,
    /** Tunnel mode's loopback SOCKS5 port, or null for a direct link. */
    private val socksPort: Int?,
) : SpeedLink {

    /** Server port and scheme: settings, 443 over TLS unless pointed elsewhere. */
    private val port = Endpoints.int("speedPort", 443)
    private val tlsOn = Endpoints.get("speedScheme", "https") != "http"

    /**
     * ensureOpen sets these three together and close clears them together. A non-null socket is
     * how exchange tells a reused connection from a fresh one.
     */
    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null

    override suspend fun get(path: String, keepBody: Boolean, onBytes: (Long) -> Boolean): SpeedResponse =
        exchange("GET", path, uploadBytes = 0L, keepBody = keepBody, onBytes = onBytes)

    override suspend fun post(path: String, bytes: Long, onBytes: (Long) -> Boolean): SpeedResponse =
        exchange("POST", path, uploadBytes = bytes, keepBody = false, onBytes = onBytes)

    /**
     * Closing errors are swallowed, so this can run repeatedly and from the completion handler.
     * Clearing the streams makes the next ensureOpen build a new connection.
     */
    override fun close() {
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun exchange(
        method: String,
        path: String,
        uploadBytes: Long,
        keepBody: Boolean,
        onBytes: (Long) -> Boolean,
    ): SpeedResponse = withContext(Dispatchers.IO) {
        // close() is this link's cancellation hook: it unblocks a read stuck in the IO dispatcher.
        val job = coroutineContext[Job]
        // The handler closes only on cancellation, not on normal completion, so a kept socket
        // survives a finished call. It is disposed in finally so it is removed once this exchange
        // returns.
        val handle = job?.invokeOnCompletion(onCancelling = true) { if (job.isCancelled) close() }
        try {
            // This is read before attempt, because ensureOpen and the catch below can both clear
            // socket.
            val wasReused = socket != null
            try {
                attempt(method, path, uploadBytes, keepBody, onBytes)
            } catch (stale: StaleConnectionException) {
                // A reused socket may have gone stale: retry once on a fresh connection. On a fresh
                // socket the failure is real, so the underlying cause is rethrown.
                close()
                // The retry runs outside this catch, so any failure from it propagates as thrown.
                if (wasReused) attempt(method, path, uploadBytes, keepBody = keepBody, onBytes = onBytes)
                else throw stale.cause ?: stale
            }
        } finally {
            handle?.dispose()
        }
    }

    private fun attempt(
        method: String,
        path: String,
        uploadBytes: Long,
        keepBody: Boolean,
        onBytes: (Long) -> Boolean,
    ): SpeedResponse {
        ensureOpen()
        // ensureOpen either sets both streams or throws. These guards cover a close running in
        // between, for example from the cancellation handler.
        val out = output ?: throw IOException("speed link is closed")
        val inp = input ?: throw IOException("speed link is closed")

        // ── Request head.
        val request = buildString {
            append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(host).append("\r\n")
            append("User-Agent: ZedSecure-SpeedTest\r\n")
            append("Accept: */*\r\n")
            // Asking for identity encoding keeps the counted body bytes equal to the bytes the
            // server sent.
            append("Accept-Encoding: identity\r\n")
            append("Origin: https://").append(host).append("\r\n")
            append("Connection: keep-alive\r\n")
            // Only POST declares a Content-Length, so the server knows where the upload ends and
            // can keep the connection open. GET sends no body.
            if (method == "POST") {
                append("Content-Type: text/plain;charset=UTF-8\r\n")
                append("Content-Length: ").append(uploadBytes).append("\r\n")
            }
            append("\r\n")
        }.encodeToByteArray()

        // Timing starts before the head and upload are written, so for POST the TTFB includes
        // upload time.
        val tRequest = System.nanoTime()
        val first: Int
        try {
            out.write(request)
            if (uploadBytes > 0) {
                // The upload body is ASCII '0' bytes from one reused 64 KiB buffer. For example,
                // 150000 bytes go out as 65536, 65536 and 18928, with onBytes called after each
                // write.
                val chunk = ByteArray(UPLOAD_CHUNK) { '0'.code.toByte() }
                var left = uploadBytes
                while (left > 0) {
                    val n = minOf(chunk.size.toLong(), left).toInt()
                    out.write(chunk, 0, n)
                    left -= n
                    if (!onBytes(n.toLong())) throw SpeedAbort()
                }
            }
            out.flush()
            // ── Wait for the first byte of the response.
            first = inp.read()
        } catch (abort: SpeedAbort) {
            close()
            throw abort
        } catch (io: IOException) {
            // Any I/O failure before the first response byte is marked stale so exchange can
            // decide on a retry. This includes a write to a peer-closed socket or a read timeout.
            throw StaleConnectionException(io)
        }
        if (first < 0) {
            // The peer closed before a byte of the response arrived: treated as a stale connection.
            throw StaleConnectionException(EOFException("server closed the connection"))
        }
        var tResponse = System.nanoTime()
        var headerBytes = 0L

        // ── Status line + headers. Interim 1xx responses are read and skipped.
        var status = 0
        var headers = LinkedHashMap<String, String>()
        val timing = ArrayList<String>()
        // The first byte was already consumed for timing, so it is handed to readLine to begin the
        // status line.
        var pendingFirstByte = first
        while (true) {
            val statusLine = readLine(inp, pendingFirstByte)
            pendingFirstByte = -1
            // The +2 counts the CRLF that readLine strips, so 'HTTP/1.1 200 OK' adds 17.
            // headerBytes is never reset, so interim responses' lines count too.
            headerBytes += statusLine.length + 2L
            // The second space-separated token is the code: 'HTTP/1.1 204 No Content' gives 204.
            status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw IOException("bad status line")
            headers = LinkedHashMap()
            timing.clear()
            while (true) {
                val line = readLine(inp, -1)
                headerBytes += line.length + 2L
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                // Lines with no colon, or with an empty name, are skipped.
                if (colon <= 0) continue
                val name = line.substring(0, colon).trim().lowercase()
                val value = line.substring(colon + 1).trim()
                if (name == "server-timing") timing.add(value)
                // Names are lowercased and repeats are joined, so 'Vary: a' then 'vary: b' gives
                // vary = 'a, b'. Server-Timing values are also kept in their own list.
                headers[name] = headers[name]?.let { "$it, $value" } ?: value
            }
            if (status !in 100..199) break
            // Interim (1xx): body-free. Restart the TTFB clock on the final response.
            val next = inp.read()
            if (next < 0) throw IOException("no final response")
            tResponse = System.nanoTime()
            pendingFirstByte = next
        }

        // ── Body. Drained either way; a byte left unread would desync the kept connection.
        val captured = if (keepBody) ByteArrayOutputStream() else null
        var bodyBytes = 0L
        val transferEncoding = headers["transfer-encoding"].orEmpty()
        // Chunked framing wins over Content-Length in the when below. A non-numeric Content-Length
        // counts as absent, so that body is read to EOF.
        val chunked = "chunked" in transferEncoding.lowercase()
        val contentLength = headers["content-length"]?.toLongOrNull()
        val buf = ByteArray(READ_CHUNK)
        fun take(n: Int) {
            bodyBytes += n
            captured?.write(buf, 0, n)
            if (!onBytes(n.toLong())) {
                // Unread body bytes may still be in flight, so the link is not reused.
                close()
                throw SpeedAbort()
            }
        }
        // 204 and 304 responses carry no body, so nothing is read even if Content-Length is
        // present.
        val bodyless = status == 204 || status == 304
        when {
            bodyless -> {}
            chunked -> {
                while (true) {
                    val sizeLine = readLine(inp, -1)
                    // The chunk size is hex, with optional extensions after ';'. For example,
                    // '1a;x=y' gives 26 bytes.
                    val size = sizeLine.substringBefore(';').trim().toLongOrNull(16)
                        ?: throw IOException("bad chunk size")
                    if (size == 0L) break
                    var left = size
                    while (left > 0) {
                        // Each read is capped at the bytes left in the chunk, so the next size
                        // line stays unread.
                        val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        if (n < 0) throw EOFException("chunk cut short")
                        left -= n
                        take(n)
                    }
                    readLine(inp, -1) // the CRLF that closes the chunk
                }
                // Trailers, if any, up to the blank line.
                while (readLine(inp, -1).isNotEmpty()) {}
            }
            contentLength == null -> {
                // Neither framing: the body runs to EOF and the connection cannot be reused.
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    take(n)
                }
            }
            else -> {
                var left = contentLength
                while (left > 0) {
                    // Reads never go past the declared length, leaving any later bytes on the
                    // stream untouched.
                    val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) throw EOFException("body cut short")
                    left -= n
                    take(n)
                }
            }
        }
        val tDone = System.nanoTime()

        // ── Keep or close the socket.
        val reusable = bodyless || contentLength != null || chunked
        // A Connection header of exactly 'close' also ends reuse, compared against the whole
        // joined value.
        val closeAfter = !reusable || headers["connection"].equals("close", ignoreCase = true)
        if (closeAfter) close()

        return SpeedResponse(
            status = status,
            ttfbMs = (tResponse - tRequest) / 1e6,
            payloadMs = (tDone - tResponse) / 1e6,
            headerBytes = headerBytes,
            bodyBytes = bodyBytes,
            serverTiming = timing.takeIf { it.isNotEmpty() }?.joinToString(", "),
            headers = headers,
            body = captured?.toByteArray()?.decodeToString(),
        )
    }

    private fun ensureOpen() {
        val existing = socket
        // Reuse needs a socket that is not closed locally plus both streams. Anything less tears
        // down and reconnects.
        if (existing != null && !existing.isClosed && input != null && output != null) return
        close()
        val raw = Socket()
        raw.tcpNoDelay = true // requests are latency probes — no Nagle delay added to a measurement
        raw.soTimeout = READ_TIMEOUT_MS
        try {
            if (socksPort != null) {
                // In tunnel mode, TCP goes to the loopback port, and socks5Handshake is given
                // host, the server port and the current local auth.
                raw.connect(InetSocketAddress("127.0.0.1", socksPort), CONNECT_TIMEOUT_MS)
                socks5Handshake(raw, host, port, LocalProxyAuth.current)
            } else {
                raw.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            }
            // A plain-http speed server (the "speedScheme" setting) is spoken to without TLS.
            if (!tlsOn) {
                socket = raw
                input = BufferedInputStream(raw.inputStream, READ_CHUNK)
                output = BufferedOutputStream(raw.outputStream, READ_CHUNK)
                return
            }
            // TLS is layered over the raw (possibly SOCKS-tunnelled) socket and verifies the target host.
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(raw, host, port, true) as SSLSocket
            tls.useClientMode = true
            val params = tls.sslParameters
            // HTTPS endpoint identification makes the handshake check the certificate against
            // host. The SNI name tells the server which host is wanted.
            params.endpointIdentificationAlgorithm = "HTTPS"
            params.serverNames = listOf(SNIHostName(host))
            tls.sslParameters = params
            // The TLS socket gets the same 20 s read timeout as the raw one.
            tls.soTimeout = READ_TIMEOUT_MS
            // The handshake runs eagerly, so TLS failures surface here before any field is set.
            tls.startHandshake()
            socket = tls
            input = BufferedInputStream(tls.inputStream, READ_CHUNK)
            output = BufferedOutputStream(tls.outputStream, READ_CHUNK)
        } catch (failure: Exception) {
            // The fields were never assigned on failure, so only the raw socket needs closing.
            runCatching { raw.close() }
            throw failure
        }
    }

    /** Header line, CRLF-terminated on the wire. [prefetched] is a byte read one call ago. */
    private fun readLine(inp: InputStream, prefetched: Int): String {
        val line = StringBuilder()
        // Each byte becomes one char, so lines are read as Latin-1. A line over 16 KiB is
        // rejected.
        var c = if (prefetched >= 0) prefetched else inp.read()
        while (c >= 0 && c != '\n'.code) {
            if (c != '\r'.code) {
                line.append(c.toChar())
                if (line.length > MAX_LINE) throw IOException("header line too long")
            } else {
                val after = inp.read()
                if (after == '\n'.code || after < 0) break // CRLF, or CR at end of stream, ends the line
                line.append('\r') // a CR followed by data is just data — keep it, keep reading
                c = after
                continue
            }
            c = inp.read()
        }
        // EOF after some data returns that partial line. Only EOF before any byte is an error.
        if (c < 0 && line.isEmpty()) throw EOFException("connection closed")
        return line.toString()
    }

    /**
     * Failure on a connection before any response byte arrived; the caller retries once if the
     * connection was reused. Carries the underlying I/O exception as its cause so it can be
     * rethrown when no retry is made.
     */
    private class StaleConnectionException(cause: Throwable) : IOException(cause)

    companion object {
        /**
         * Timeouts are in milliseconds. The buffer sizes and the header line cap are in bytes.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val READ_CHUNK = 64 * 1024
        private const val UPLOAD_CHUNK = 64 * 1024
        private const val MAX_LINE = 16 * 1024
    }
}
