package dev.rennelia.zedsecure.platform

import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

actual suspend fun httpPatchJson(
    url: String,
    headers: Map<String, String>,
    body: String,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
    socksPort: Int?,
): HttpTextResponse = withContext(Dispatchers.IO) {
    val builder = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeoutMs.toLong()))
    if (socksPort != null) {
        builder.proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", socksPort)))
    }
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
