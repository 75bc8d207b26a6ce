/*
 * Sends one HTTP or HTTPS request through a SOCKS5 proxy on the loopback address, using raw
 * sockets instead of an HTTP client. rawHttpViaSocks parses the URL and opens the proxy socket.
 * socks5Handshake then logs in and CONNECTs to the target by name, and rawHttpViaSocks may wrap
 * the tunnel in TLS. It writes the request and parses the status, headers and body with
 * readHttpLine and readHttpBody. readExactly backs every fixed-size proxy read, and each redirect
 * recurses with a smaller budget on a fresh connection.
 */
package dev.rennelia.zedsecure.platform

import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * One HTTP/1.1 request over the local SOCKS5 proxy on [socksPort], by hand.
 * Follows up to [redirects] redirects and always asks for an unencoded body over a closing connection.
 */
fun rawHttpViaSocks(method: String, url: String, headers: Map<String, String>, body: ByteArray?, socksPort: Int, connectTimeoutMs: Int, readTimeoutMs: Int, redirects: Int = 5): RawHttpResponse {
    val uri = URI(url)
    val https = uri.scheme.equals("https", true)
    if (!https && !uri.scheme.equals("http", true)) throw IOException("unsupported address $url")
    // URI.host keeps the brackets around IPv6 literals, so they are stripped here and the proxy
    // CONNECT and TLS checks get the bare form: "[::1]" becomes "::1".
    val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: throw IOException("no host in $url")
    val port = portOf(uri)
    val path = (uri.rawPath?.ifEmpty { "/" } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")

    // IPv6 hosts go back in brackets; the default port is left out of the Host header.
    val canonicalHost = if (host.contains(':')) "[$host]" else host
    val hostHeader = when (port) {
        if (https) 443 else 80 -> canonicalHost
        else -> "$canonicalHost:$port"
    }

    val socks = Socket()
    try {
        socks.tcpNoDelay = true
        // The read timeout is set before connecting, so the SOCKS handshake reads are bounded too;
        // the TLS socket is given the same value again below.
        socks.soTimeout = readTimeoutMs
        socks.connect(InetSocketAddress("127.0.0.1", socksPort), connectTimeoutMs)
        // After this call the socket is a byte tunnel to host:port, so everything written
        // afterwards reaches the target server.
        socks5Handshake(socks, host, port, LocalProxyAuth.current)

        val conn: Socket = if (https) {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // The SSL socket is layered over the tunnel socket, and the last argument makes
            // closing it close the tunnel as well.
            factory.createSocket(socks, host, port, true) as SSLSocket
        } else socks
        if (conn is SSLSocket) {
            conn.useClientMode = true
            // Verify the certificate against the host name; SNI only for names, not IP literals.
            val ts = conn.sslParameters
            ts.endpointIdentificationAlgorithm = "HTTPS"
            if (!host.isIpLiteral()) ts.serverNames = listOf(SNIHostName(host))
            conn.sslParameters = ts
            conn.soTimeout = readTimeoutMs
            // The handshake is forced here so that certificate and host name failures surface as
            // exceptions before any request bytes are sent.
            conn.startHandshake()
        }

        val out = BufferedOutputStream(conn.getOutputStream())
        val request = buildString {
            append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(hostHeader).append("\r\n")
            // Caller headers that this function writes itself are skipped in any letter case, so
            // the request carries exactly one Host, Connection, Content-Length and
            // Accept-Encoding.
            for ((k, v) in headers) {
                when (k.lowercase()) {
                    "host", "connection", "content-length", "accept-encoding" -> continue
                }
                append(k).append(": ").append(v).append("\r\n")
            }
            if (headers.keys.none { it.equals("accept", true) }) append("Accept: */*\r\n")
            // Identity encoding means the body needs no decompression, and Connection: close lets
            // a body without a length be read to end of stream.
            append("Accept-Encoding: identity\r\n")
            // A null body sends no Content-Length, while an empty array sends "Content-Length: 0".
            if (body != null) append("Content-Length: ").append(body.size).append("\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(request.encodeToByteArray())
        if (body != null) out.write(body)
        out.flush()

        val inp = BufferedInputStream(conn.getInputStream())
        var status: Int
        var rspHeaders: MutableMap<String, String>
        // Each pass reads one response head, and 1xx heads such as 100 Continue are discarded
        // before the next head is read from the same stream.
        while (true) {
            val statusLine = readHttpLine(inp) ?: throw EOFException("the server sent no response")
            // The status is the second space-separated field, so "HTTP/1.1 302 Found" gives 302,
            // and a line without a numeric second field fails.
            status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw IOException("bad status line")
            rspHeaders = mutableMapOf()
            while (true) {
                val line = readHttpLine(inp) ?: throw EOFException("the response headers were cut short")
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                // Lines with no colon, or starting with one, are ignored, and names are lowercased
                // so lookups such as "location" match whatever case the server used.
                if (colon > 0) {
                    val name = line.substring(0, colon).trim().lowercase()
                    val value = line.substring(colon + 1).trim()
                    // repeated headers are joined with a comma
                    rspHeaders[name] = rspHeaders[name]?.let { "$it, $value" } ?: value
                }
            }
            if (status in 100..199) continue // interim response
            break
        }
        val loc = rspHeaders["location"]
        // A redirect is followed only for a 3xx other than 304 that has a Location header while
        // the budget lasts. With redirects=5, five hops are followed and the sixth 3xx is returned
        // with its body.
        if (status in 300..399 && status != 304 && loc != null && redirects > 0) {
            // 307/308 keep the method and body; other redirects become GET.
            val nextMethod = if (status == 307 || status == 308) method else "GET"
            val nextBody = if (status == 307 || status == 308) body else null
            val nextUri = uri.resolve(loc) // relative locations resolve against this request
            val nextUrl = nextUri.toString()
            // Credential headers are only resent when the scheme, host and port stay the same.
            val sameOrigin = nextUri.scheme.equals(uri.scheme, true) &&
                nextUri.host.equals(uri.host, true) && portOf(nextUri) == port
            val nextHeaders = if (sameOrigin) headers else headers.filterKeys {
                it.lowercase() !in setOf("authorization", "cookie", "proxy-authorization")
            }
            // The finally block runs only after this call returns, so the current socket stays
            // open during the next hop.
            return rawHttpViaSocks(nextMethod, nextUrl, nextHeaders, nextBody, socksPort, connectTimeoutMs, readTimeoutMs, redirects - 1)
        }
        // HEAD, 204 and 304 responses carry no body, so the stream is not read further for them.
        val bodyless = method.equals("HEAD", true) || status == 204 || status == 304
        val bodyBytes = if (bodyless) ByteArray(0) else readHttpBody(inp, rspHeaders)
        // The body is decoded as UTF-8 whatever Content-Type says, and malformed bytes are
        // replaced.
        return RawHttpResponse(status, bodyBytes.decodeToString(), rspHeaders)
    } finally {
        // runCatching stops a close error from hiding the result or the exception already in
        // flight.
        runCatching { socks.close() }
    }
}

/** The port of [uri]: its own, else 443 for https and 80 otherwise. */
private fun portOf(uri: URI): Int = when {
    uri.port > 0 -> uri.port
    uri.scheme.equals("https", true) -> 443
    else -> 80
}

/**
 * Runs the client side of SOCKS5 on an already connected socket: method negotiation, an optional
 * username/password login, then a CONNECT by domain name. On return the socket carries the
 * tunneled stream, and any refusal is raised as IOException.
 */
fun socks5Handshake(raw: Socket, host: String, port: Int, auth: LocalProxyAuth.Credentials?) {
    val out = raw.getOutputStream()
    val inp = raw.getInputStream()
    // Offer user/pass next to no-auth only when credentials exist.
    out.write(if (auth != null) byteArrayOf(0x05, 0x02, 0x00, 0x02) else byteArrayOf(0x05, 0x01, 0x00))
    out.flush()
    // The reply is [version, chosen method], and 0xff (no acceptable method) falls to the else
    // branch.
    val method = readExactly(inp, 2)
    if (method[0] != 0x05.toByte()) throw IOException("not a SOCKS5 proxy")
    when (method[1].toInt() and 0xff) {
        0x00 -> Unit // no authentication
        0x02 -> {
            val a = auth ?: throw IOException("the local proxy wants a password")
            // Username/password subnegotiation: [ver, ulen, uname, plen, passwd].
            val user = a.user.encodeToByteArray()
            val pass = a.pass.encodeToByteArray()
            out.write(byteArrayOf(0x01, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
            out.flush()
            // The reply is [version, status], and any nonzero status means the login was rejected.
            if (readExactly(inp, 2)[1] != 0x00.toByte()) throw IOException("the local proxy refused the password")
        }
        else -> throw IOException("the local proxy offered no usable login")
    }
    // CONNECT with ATYP=domain - the proxy resolves the name.
    val hostBytes = host.encodeToByteArray()
    // The SOCKS domain length is one byte, so the encoded name must take 1 to 255 bytes; require
    // throws IllegalArgumentException, not IOException.
    require(hostBytes.size in 1..255) { "bad host name" }
    // The port goes big-endian, so 443 is sent as 0x01, 0xBB.
    out.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, hostBytes.size.toByte()) + hostBytes +
        byteArrayOf((port shr 8).toByte(), port.toByte()))
    out.flush()
    // The reply head is [version, reply code, reserved, address type], and a nonzero reply code is
    // the proxy's error.
    val rep = readExactly(inp, 4)
    if (rep[1] != 0x00.toByte()) throw IOException("the tunnel could not reach $host (SOCKS ${rep[1].toInt() and 0xff})")
    // Skip BND.ADDR and BND.PORT.
    when (rep[3].toInt()) {
        0x01 -> readExactly(inp, 6) // ATYP=ipv4: BND.ADDR(4) + BNDPORT(2)
        // A length byte of 9 means 9 name bytes plus 2 port bytes, so 11 more bytes are read.
        0x03 -> readExactly(inp, (readExactly(inp, 1)[0].toInt() and 0xff) + 2) // domain
        0x04 -> readExactly(inp, 18) // ipv6
        else -> throw IOException("bad SOCKS reply")
    }
}

/**
 * Loops because read may return fewer bytes than asked, and throws EOFException if the stream ends
 * first; a count of 0 returns an empty array without reading.
 */
fun readExactly(inp: InputStream, count: Int): ByteArray {
    val buf = ByteArray(count)
    var got = 0
    while (got < count) {
        val n = inp.read(buf, got, count - got)
        if (n < 0) throw EOFException("the proxy closed the connection")
        got += n
    }
    return buf
}

private fun String.isIpLiteral(): Boolean = contains(':') || (isNotEmpty() && all { it.isDigit() || it == '.' })

/** Reads up to one LF and drops a trailing CR; null when the stream ends before any byte. */
private fun readHttpLine(inp: InputStream): String? {
    val buf = ByteArrayOutputStream()
    while (true) {
        val c = inp.read()
        // Bytes are decoded only once the line is complete, so multibyte UTF-8 characters are
        // never split, and the caller's buffering makes byte-at-a-time reads cheap.
        if (c < 0) return if (buf.size() == 0) null else buf.toByteArray().decodeToString()
        if (c == '\n'.code) return buf.toByteArray().decodeToString().removeSuffix("\r")
        buf.write(c)
    }
}

/**
 * Chunked framing wins over Content-Length, and with neither the body runs to end of stream, which
 * Connection: close makes finite.
 */
private fun readHttpBody(inp: InputStream, headers: Map<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16384)
    val chunked = headers["transfer-encoding"]?.contains("chunked", true) == true
    // A repeated Content-Length was joined with commas, so only the first value counts: "12, 12"
    // gives 12, and an unparsable value falls back to reading until close.
    val length = headers["content-length"]?.substringBefore(',')?.trim()?.toLongOrNull()
    when {
        chunked -> {
            while (true) {
                val sizeLine = readHttpLine(inp) ?: throw EOFException("the chunked body was cut short")
                // Chunk extensions after ';' are dropped and the size is parsed as hex, so
                // "1a;x=y" gives 26.
                val size = sizeLine.substringBefore(';').trim().toLongOrNull(16) ?: throw IOException("bad chunk size")
                // A zero-size chunk ends the body, and trailer lines are read and discarded up to
                // the empty line or end of stream.
                if (size == 0L) { while (!readHttpLine(inp).isNullOrEmpty()) Unit; break }
                var left = size
                while (left > 0) {
                    // Reads are capped at the bytes left in the chunk, so a 20000-byte chunk takes
                    // at most 16384 then 3616 bytes and never consumes the following CRLF.
                    val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) throw EOFException("the chunked body was cut short")
                    out.write(buf, 0, n)
                    left -= n
                }
                readHttpLine(inp) // CRLF after the chunk
            }
        }
        length != null -> {
            var left = length
            while (left > 0) {
                val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) throw EOFException("the body was cut short")
                out.write(buf, 0, n)
                left -= n
            }
        }
        else -> {
            // Neither Content-Length nor chunked: read until the server closes.
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
        }
    }
    return out.toByteArray()
}
