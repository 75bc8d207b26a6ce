/*
 * Builds candidate DNS resolver lists for scanning from two fixed catalogs, a bundled resolver
 * text file and previously found entries. defaultList joins all four sources into one
 * de-duplicated list whose order sets their priority, and iranRanges widens IPv4 addresses into
 * /24 blocks. merge folds fresh scan results into the stored found list, which encodeFound and
 * decodeFound turn to and from JSON through DnsScanHub.json. The only mutable state is the cache
 * of the bundled file.
 */
package dev.rennelia.zedsecure.scan

import dev.rennelia.zedsecure.shared.resources.Res
import kotlinx.serialization.builtins.ListSerializer

/** Curated resolver catalogs + recency merge. */
object DnsPack {
    /**
     * Regional catalog whose IPs come first in defaultList and also feed iranRanges; nameOf checks
     * it before famous, so an IP in both lists gets this list's label.
     */
    val iran: List<PackEntry> = listOf(
        PackEntry("178.22.122.100", "Shecan"), PackEntry("185.51.200.2", "Shecan"),
        PackEntry("178.22.122.101", "Shecan Pro"), PackEntry("185.51.200.1", "Shecan Pro"),
        PackEntry("78.157.42.100", "Electro"), PackEntry("78.157.42.101", "Electro"),
        PackEntry("185.55.226.26", "Begzar"), PackEntry("185.55.225.25", "Begzar"),
        PackEntry("94.103.125.157", "Shelter"), PackEntry("94.103.125.158", "Shelter"),
        PackEntry("181.41.194.177", "Beshkan"), PackEntry("181.41.194.186", "Beshkan"),
        PackEntry("5.202.100.100", "Pishgaman"), PackEntry("5.202.100.101", "Pishgaman"),
        PackEntry("194.104.158.48", "Server.ir"), PackEntry("194.104.158.78", "Server.ir"),
        PackEntry("217.218.155.155", "ITC"), PackEntry("217.218.127.127", "TCI"),
        PackEntry("2.189.44.44", "TIC"), PackEntry("194.225.152.10", "IPM"),
        PackEntry("85.15.1.14", "Shatel"), PackEntry("85.15.1.15", "Shatel"),
        PackEntry("185.98.113.113", "Asiatech"), PackEntry("185.98.114.114", "Asiatech"),
        PackEntry("10.202.10.10", "Radar"), PackEntry("10.202.10.11", "Radar"),
        PackEntry("10.202.10.202", "403"), PackEntry("10.202.10.102", "403"),
        PackEntry("172.29.0.100", "Hostiran"), PackEntry("172.29.2.100", "Hostiran"),
    )

    /**
     * Second catalog, placed after found entries in defaultList.
     */
    val famous: List<PackEntry> = listOf(
        PackEntry("8.8.8.8", "Google"), PackEntry("8.8.4.4", "Google"),
        PackEntry("1.1.1.1", "Cloudflare"), PackEntry("1.0.0.1", "Cloudflare"),
        PackEntry("1.1.1.2", "Cloudflare"), PackEntry("1.0.0.2", "Cloudflare"),
        PackEntry("9.9.9.9", "Quad9"), PackEntry("149.112.112.112", "Quad9"),
        PackEntry("9.9.9.10", "Quad9"), PackEntry("9.9.9.11", "Quad9"),
        PackEntry("4.2.2.1", "Level3"), PackEntry("4.2.2.2", "Level3"),
        PackEntry("4.2.2.3", "Level3"), PackEntry("4.2.2.4", "Level3"),
        PackEntry("209.244.0.3", "Level3"), PackEntry("209.244.0.4", "Level3"),
        PackEntry("64.6.64.6", "Verisign"), PackEntry("64.6.65.6", "Verisign"),
        PackEntry("208.67.222.222", "OpenDNS"), PackEntry("208.67.220.220", "OpenDNS"),
        PackEntry("94.140.14.14", "AdGuard"), PackEntry("94.140.15.15", "AdGuard"),
        PackEntry("94.140.14.140", "AdGuard"), PackEntry("76.76.2.0", "Control D"),
        PackEntry("76.76.10.0", "Control D"), PackEntry("185.228.168.9", "CleanBrowsing"),
        PackEntry("185.228.169.9", "CleanBrowsing"), PackEntry("77.88.8.8", "Yandex"),
        PackEntry("77.88.8.1", "Yandex"), PackEntry("156.154.70.1", "UltraDNS"),
        PackEntry("156.154.71.1", "UltraDNS"), PackEntry("8.26.56.26", "Comodo"),
        PackEntry("8.20.247.20", "Comodo"), PackEntry("185.222.222.222", "DNS.SB"),
        PackEntry("45.11.45.11", "DNS.SB"), PackEntry("45.90.28.0", "NextDNS"),
        PackEntry("45.90.30.0", "NextDNS"), PackEntry("194.242.2.2", "Mullvad"),
        PackEntry("76.76.19.19", "Alternate"), PackEntry("84.200.69.80", "DNS.Watch"),
        PackEntry("84.200.70.40", "DNS.Watch"), PackEntry("74.82.42.42", "Hurricane Electric"),
        PackEntry("101.101.101.101", "Quad101"), PackEntry("149.112.121.10", "CIRA"),
        PackEntry("193.110.81.0", "dns0.eu"), PackEntry("185.253.5.0", "dns0.eu"),
        PackEntry("223.5.5.5", "AliDNS"), PackEntry("223.6.6.6", "AliDNS"),
        PackEntry("119.29.29.29", "DNSPod"), PackEntry("114.114.114.114", "114DNS"),
        PackEntry("180.76.76.76", "Baidu"), PackEntry("95.85.95.85", "Gcore"),
        PackEntry("2.56.220.2", "Gcore"), PackEntry("146.255.56.98", "Applied Privacy"),
        PackEntry("116.202.176.26", "LibreDNS"), PackEntry("185.95.218.42", "Digitale Gesellschaft"),
        PackEntry("109.69.8.51", "puntCAT"), PackEntry("83.220.169.155", "Comss"),
    )

    val countries: List<String> = listOf(
        "IR", "CN", "RU", "TR", "AE", "IQ", "AF", "DE", "NL", "FR", "GB", "US",
    )

    /**
     * Volatile so a list stored by one thread is seen by others; two concurrent first calls may
     * both read the file, but both build the same list from it.
     */
    @Volatile private var bundledCache: List<String>? = null

    /** Bundled resolver IPs, cached after first load. */
    suspend fun bundled(): List<String> {
        // An empty list is cached too, so a failed read is not retried.
        bundledCache?.let { return it }
        // Any read or decode failure becomes empty text, giving an empty list instead of an
        // exception.
        val text = runCatching { Res.readBytes("files/dns/resolvers.txt").decodeToString() }
            .getOrDefault("")
        val list = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toList()
        bundledCache = list
        return list
    }

    suspend fun defaultList(found: List<FoundEntry>): List<String> {
        // LinkedHashSet keeps each IP at its first position, so the order is regional, found,
        // second catalog, bundled, and a later duplicate keeps its earlier slot.
        val all = LinkedHashSet<String>()
        for (e in iran) all.add(e.ip)
        for (e in found) all.add(e.ip)
        for (e in famous) all.add(e.ip)
        all.addAll(bundled())
        return all.toList()
    }

    fun iranRanges(found: List<FoundEntry>): List<String> =
        (iran.map { it.ip } + found.map { it.ip })
            .filter { ':' !in it }
            .mapNotNull {
                val p = it.split('.')
                if (p.size == 4) "${p[0]}.${p[1]}.${p[2]}.0/24" else null
            }
            .distinct()

    /**
     * Exact string match; found and bundled IPs that are in neither catalog give null.
     */
    fun nameOf(ip: String): String? =
        iran.firstOrNull { it.ip == ip }?.name ?: famous.firstOrNull { it.ip == ip }?.name

    /** Good new results replace older entries by IP; newest first, at most [cap]. */
    fun merge(
        existing: List<FoundEntry>,
        results: List<ResolverResult>,
        network: String,
        now: Long,
        cap: Int = 5000,
    ): List<FoundEntry> {
        // New results go in first so that they win over existing entries with the same IP.
        val byIp = LinkedHashMap<String, FoundEntry>()
        // Only alive results scoring at least 50 are kept; if an IP repeats in results, the later
        // one overwrites the earlier.
        for (r in results) if (r.alive && r.score >= 50) {
            byIp[r.ip] = FoundEntry(
                r.ip, r.score, r.rtt, r.tunnel,
                r.e2e?.ok, network, now,
            )
        }
        // An IP whose new result fell below the threshold keeps its old entry unchanged.
        for (e in existing) if (!byIp.containsKey(e.ip)) byIp[e.ip] = e
        // sortedByDescending is stable, so on equal timestamps new results stay ahead of old ones;
        // with 5003 entries and the default cap, the three oldest are dropped.
        return byIp.values.sortedByDescending { it.at }.take(cap)
    }

    fun encodeFound(list: List<FoundEntry>): String =
        DnsScanHub.json.encodeToString(ListSerializer(FoundEntry.serializer()), list)

    /**
     * Null text and malformed JSON both give an empty list, so unreadable stored data is dropped
     * without an exception.
     */
    fun decodeFound(text: String?): List<FoundEntry> =
        text?.let { runCatching { DnsScanHub.json.decodeFromString(ListSerializer(FoundEntry.serializer()), it) }.getOrNull() }
            ?: emptyList()
}
