/*
 * What rawHttpViaSocks reads back: the final status, the body as text and the headers with
 * lower-case names.
 */
package dev.rennelia.zedsecure.platform

/** One HTTP response read by hand over the local SOCKS port. */
class RawHttpResponse(
    val status: Int,
    val body: String,
    val headers: Map<String, String>,
)
