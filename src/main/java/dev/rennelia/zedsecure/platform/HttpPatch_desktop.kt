/*
 * Sends one HTTP PATCH with a JSON body, directly with the JDK client or through the local SOCKS5
 * port, and returns the status and body text.
 */
package dev.rennelia.zedsecure.platform

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun httpPatchJson(
    url: String,
    headers: Map<String, String>,
    body: String,
    connectTimeoutMs: Int = 10_000,
    readTimeoutMs: Int = 15_000,
    socksPort: Int? = null,
): HttpTextResponse = withContext(Dispatchers.IO) {
    // Through the tunnel the request goes over the password-locked local SOCKS5 port by hand:
    // the JDK client would treat the port as an HTTP CONNECT proxy.
    if (socksPort != null) {
        val r = rawHttpViaSocks("PATCH", url, headers, body.encodeToByteArray(), socksPort, connectTimeoutMs, readTimeoutMs)
        return@withContext HttpTextResponse(r.status, r.body, r.headers)
    }
    val builder = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeoutMs.toLong()))
    val client = builder.build()
    val req = HttpRequest.newBuilder(URI(url))
        .timeout(Duration.ofMillis(readTimeoutMs.toLong()))
        .method("PATCH", HttpRequest.BodyPublishers.ofString(body))
    // The JDK client manages the Connection header itself and rejects it.
    headers.forEach { (k, v) ->
        if (!k.equals("Connection", ignoreCase = true)) {
            req.header(k, v)
        }
    }
    // send blocks until the whole body is read, hence Dispatchers.IO; a non-2xx status does not
    // throw but comes back as the code.
    val response = client.send(req.build(), HttpResponse.BodyHandlers.ofString())
    // A null body becomes an empty string, and response headers are never copied: the map is
    // always empty.
    HttpTextResponse(response.statusCode(), response.body().orEmpty(), emptyMap())
}
