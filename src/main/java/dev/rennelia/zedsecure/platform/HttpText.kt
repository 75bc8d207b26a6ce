/*
 * Text HTTP calls of the app: httpJson (any method, JSON body) and httpGetViaSocks (a GET that
 * returns the body). With a SOCKS port both go through rawHttpViaSocks over the password-locked
 * local port; without one they go straight out with the JDK client. dnsOverTcp sends one DNS
 * query over TCP (2-byte length prefix), through the SOCKS port when one is given.
 */
package dev.rennelia.zedsecure.platform

import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One HTTP request with a text body; [socksPort] routes it through the local SOCKS5 port. A
 * non-2xx status comes back as the code, not as an exception.
 */
suspend fun httpJson(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String?,
    socksPort: Int? = null,
    connectTimeoutMs: Int = 10_000,
    readTimeoutMs: Int = 15_000,
): HttpTextResponse = withContext(Dispatchers.IO) {
    if (socksPort != null) {
        val r = rawHttpViaSocks(method, url, headers, body?.encodeToByteArray(), socksPort, connectTimeoutMs, readTimeoutMs)
        return@withContext HttpTextResponse(r.status, r.body, r.headers)
    }
    direct(method, url, headers, body, connectTimeoutMs, readTimeoutMs)
}

/**
 * GETs [url] and returns its body, through [socksPort] when set. With [requireOk] a non-2xx
 * status throws IOException.
 */
suspend fun httpGetViaSocks(
    url: String,
    socksPort: Int?,
    userAgent: String,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
    requireOk: Boolean,
): String = withContext(Dispatchers.IO) {
    val headers = mapOf("User-Agent" to userAgent)
    val r = if (socksPort != null) {
        rawHttpViaSocks("GET", url, headers, null, socksPort, connectTimeoutMs, readTimeoutMs)
            .let { HttpTextResponse(it.status, it.body, it.headers) }
    } else {
        direct("GET", url, headers, null, connectTimeoutMs, readTimeoutMs)
    }
    if (requireOk && r.code !in 200..299) throw IOException("HTTP ${r.code} from $url")
    r.body
}

private fun direct(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String?,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
): HttpTextResponse {
    val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(connectTimeoutMs.toLong()))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    val req = HttpRequest.newBuilder(URI(url))
        .timeout(Duration.ofMillis(readTimeoutMs.toLong()))
        .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
    // The JDK client sets Connection and Host itself and refuses them from callers.
    headers.forEach { (k, v) ->
        if (!k.equals("Connection", true) && !k.equals("Host", true)) req.header(k, v)
    }
    val response = client.send(req.build(), HttpResponse.BodyHandlers.ofString())
    val rspHeaders = response.headers().map().mapKeys { it.key.lowercase() }.mapValues { it.value.joinToString(", ") }
    return HttpTextResponse(response.statusCode(), response.body().orEmpty(), rspHeaders)
}

/**
 * Sends [query] to [server]:[port] over TCP and returns the reply message, or null when none
 * came. Through [socksPort] the connection is a SOCKS5 CONNECT made by name.
 */
fun dnsOverTcp(server: String, port: Int, query: ByteArray, socksPort: Int?, timeoutMs: Int): ByteArray? {
    val socket = Socket()
    try {
        socket.soTimeout = timeoutMs
        if (socksPort != null) {
            socket.connect(InetSocketAddress("127.0.0.1", socksPort), timeoutMs)
            socks5Handshake(socket, server, port, LocalProxyAuth.current)
        } else {
            socket.connect(InetSocketAddress(server, port), timeoutMs)
        }
        val out = socket.getOutputStream()
        out.write(byteArrayOf((query.size shr 8).toByte(), query.size.toByte()) + query)
        out.flush()
        val inp = DataInputStream(socket.getInputStream())
        val length = inp.readUnsignedShort()
        if (length == 0) return null
        return readExactly(inp, length)
    } catch (_: IOException) {
        return null
    } finally {
        runCatching { socket.close() }
    }
}
