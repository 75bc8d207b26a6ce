/*
 * Defines the scanner session contract: start returns a handle, poll returns batches of events for
 * it, and stop and free end and release the session.
 */
package dev.rennelia.zedsecure.scan

/**
 * Drives the native scanner over a streaming text-NDJSON session. [start] takes a config JSON and
 * returns a session handle; [poll] blocks up to [waitMs] and returns a JSON array of the scanner's
 * event lines; [stop]/[free] end and reap the session.
 */
interface ScanBackend {
    fun start(configJson: String): Long
    fun poll(handle: Long, waitMs: Int): String?
    fun stop(handle: Long)
    fun free(handle: Long)
    /** Resolve country groups for [codes] from the geoip file. Default returns null. */
    fun countryGroups(geoipPath: String, codes: String): String? = null
}
