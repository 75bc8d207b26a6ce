package dev.rennelia.zedsecure.data.net

/**
 * The transport a test round runs over, optionally routed through a local SOCKS port.
 */
internal interface SpeedLink {
    /**
     * GET [path], reporting payload bytes to [onBytes] as they arrive (return false to stop
     * early). With [keepBody] the body text is kept too; otherwise `body` is null.
     */
    suspend fun get(path: String, keepBody: Boolean = false, onBytes: (Long) -> Boolean = { true }): SpeedResponse

    /** POST [bytes] of payload to [path], reporting sent bytes to [onBytes]. */
    suspend fun post(path: String, bytes: Long, onBytes: (Long) -> Boolean = { true }): SpeedResponse

    /** Drop the transport. */
    fun close()
}
