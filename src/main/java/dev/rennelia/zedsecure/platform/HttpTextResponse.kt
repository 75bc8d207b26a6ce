package dev.rennelia.zedsecure.platform

/** Response body, HTTP status code and headers for text HTTP calls. */
class HttpTextResponse(
    val code: Int,
    val body: String,
    val headers: Map<String, String>,
)
