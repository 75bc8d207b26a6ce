/*
 * Holds every setting of the scan form as one immutable, serializable value, grouped into source,
 * tunnel, resolver probe, end-to-end and root capture fields. Callers change it through copy.
 * resetSettings reads each default from a fresh ScanForm() and restores count, the probe and e2e
 * settings, and the three root capture flags. It leaves mode, country, ranges, the import fields,
 * lastPool and profileId as they were.
 */
package dev.rennelia.zedsecure.ui.settings

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding. An empty constructor call yields the complete default form.
 */
@Serializable
data class ScanForm(
    // source
    val mode: String = "simple",
    val source: String = "default",
    val country: String = "",
    val count: Long = 5000,
    val ranges: String = "",
    val importName: String = "",
    val importLines: Int = 0,
    val lastPool: String = "working",
    // tunnel
    val profileId: String = "",
    val tunnel: String = "",
    // resolver probe
    val type: String = "TXT",
    val domain: String = "google.com",
    val timeoutMs: Int = 2500,
    val port: Int = 53,
    val speed: String = "Normal",
    val transport: String = "udp",
    val tcp: Boolean = true,
    val dot: Boolean = false,
    val neighbors: Boolean = false,
    val blocked: String = "",
    val stopAfter: Int = 0,
    // e2e
    val e2eFull: Boolean = false,
    val e2eUrl: String = "http://www.gstatic.com/generate_204",
    val e2eConcurrency: Int = 4,
    val e2eMinScore: Int = 60,
    // root capture
    val rootCapture: Boolean = false,
    val rootPcap: Boolean = false,
    val rootPort53: Boolean = false,
) {
    // Restores scan settings to defaults; source selection, tunnel and probe type are kept.
    fun resetSettings() = copy(
        count = ScanForm().count,
        domain = ScanForm().domain,
        timeoutMs = ScanForm().timeoutMs,
        port = ScanForm().port,
        speed = ScanForm().speed,
        transport = ScanForm().transport,
        tcp = ScanForm().tcp,
        dot = ScanForm().dot,
        neighbors = ScanForm().neighbors,
        blocked = ScanForm().blocked,
        stopAfter = ScanForm().stopAfter,
        e2eFull = ScanForm().e2eFull,
        e2eUrl = ScanForm().e2eUrl,
        e2eConcurrency = ScanForm().e2eConcurrency,
        e2eMinScore = ScanForm().e2eMinScore,
        rootCapture = false,
        rootPcap = false,
        rootPort53 = false,
    )
}
