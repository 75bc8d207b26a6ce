/*
 * Holds every setting of the scan form as one immutable, serializable value, grouped into source,
 * tunnel, resolver probe, end-to-end and root capture fields. Callers change it through copy.
 * resetSettings reads each default from a fresh ScanForm() and restores count, the probe and e2e
 * settings, and the three root capture flags. It leaves mode, country, ranges, the import fields,
 * lastPool and profileId as they were. request resolves the form into the ScanRequest the scanner
 * runs: the target list from the chosen source plus the probe settings.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.scan.DnsPack
import dev.rennelia.zedsecure.scan.DnsScanHub
import dev.rennelia.zedsecure.scan.FoundEntry
import dev.rennelia.zedsecure.scan.ResolverResult
import dev.rennelia.zedsecure.scan.ScanRequest
import dev.rennelia.zedsecure.scan.ScanSpeed
import dev.rennelia.zedsecure.ui.platform.Platform
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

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

    /**
     * Resolves the form into a scan request. The targets come from [source]: "ranges" (the typed
     * lines), "import" (the imported list kept as the "dns_scan_import" extra), "found" (earlier
     * finds), "results" (the alive results on screen), "country" (the country's ranges from the
     * geoip file) or, by default, the bundled catalogs with earlier finds. Fails with "geo" when
     * the country source has no geoip file and with "empty" when the source yields no target.
     */
    suspend fun request(
        platform: Platform,
        repository: ConfigRepository?,
        results: List<ResolverResult>,
        found: List<FoundEntry>,
    ): Result<ScanRequest> = runCatching {
        val targets = when (source) {
            "ranges" -> lines(ranges)
            "import" -> lines(repository?.extra("dns_scan_import").orEmpty())
            "found" -> found.map { it.ip }
            "results" -> results.filter { it.alive }.map { it.endpoint }
            "country" -> {
                val geo = GeoAssets.shared
                val geoip = File(geo.dir, "geoip.dat")
                if (!geoip.isFile) error("geo")
                val groups = platform.dnsScanner?.countryGroups(geoip.path, country).orEmpty()
                val parsed = runCatching { DnsScanHub.json.parseToJsonElement(groups) as? JsonArray }.getOrNull()
                (parsed?.mapNotNull { (it as? JsonPrimitive)?.content } ?: lines(groups)).take(count.toInt())
            }
            else -> DnsPack.defaultList(found)
        }.distinct()
        if (targets.isEmpty()) error("empty")
        ScanRequest(
            targets = targets,
            source = source,
            type = type,
            domain = domain,
            port = port,
            timeoutMs = timeoutMs,
            rate = ScanSpeed.entries.firstOrNull { it.name == speed }?.rate ?: ScanSpeed.Normal.rate,
            transport = transport,
            tcp = tcp,
            dot = dot,
            neighbors = neighbors,
            blocked = lines(blocked),
            stopAfter = stopAfter,
            tunnel = tunnel,
            root = rootCapture,
            rootPcap = rootPcap,
            rootPort53 = rootPort53,
        )
    }
}

/** The non-blank lines of [text] that are not "#" comments, trimmed. */
private fun lines(text: String): List<String> =
    text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()
