/*
 * Holds one reply's status, timings, header and body sizes and headers, and derives the total size
 * and header lookups from them.
 */
package dev.rennelia.zedsecure.data.net

/**
 * A speed-test response, separated into header + body timing and sizes:
 * - [ttfbMs]      time to the first byte of the reply
 * - [payloadMs]   time from first byte to the last
 * - [headerBytes] HTTP header-block bytes
 * - [bodyBytes]   body bytes
 * - [serverTiming] the `server-timing:` header value
 * - [body]        response body text when kept, else null
 */
data class SpeedResponse(
    val status: Int,
    val ttfbMs: Double,
    val payloadMs: Double,
    val headerBytes: Long,
    val bodyBytes: Long,
    val serverTiming: String?,
    val headers: Map<String, String>,
    val body: String?,
) {
    /**
     * Adds both parts, so 300 header bytes plus 1,000,000 body bytes gives 1,000,300.
     */
    val transferBytes: Long get() = headerBytes + bodyBytes

    /**
     * Only the query is lowercased, so a lookup matches only keys stored in lowercase.
     */
    fun header(name: String): String? = headers[name.lowercase()]
}
