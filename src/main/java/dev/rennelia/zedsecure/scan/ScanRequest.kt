/*
 * One scan as the scanner program gets it: the resolved target list plus the probe settings of the
 * scan form. DnsScanHub writes it as the session's config JSON and keeps it in checkpoints.
 */
package dev.rennelia.zedsecure.scan

import kotlinx.serialization.Serializable

/** A resolved scan request. */
@Serializable
data class ScanRequest(
    /** Resolver addresses or CIDR ranges to probe, in order. */
    val targets: List<String>,
    /** Where the targets came from (form source), recorded with found entries. */
    val source: String = "default",
    /** Network label the found entries are stored under. */
    val network: String = "",
    /** Record type of the probe query, e.g. TXT or A. */
    val type: String = "TXT",
    val domain: String = "google.com",
    val port: Int = 53,
    val timeoutMs: Int = 2500,
    /** Probes per second (ScanSpeed.rate). */
    val rate: Int = ScanSpeed.Normal.rate,
    /** udp or tcp for the sweep. */
    val transport: String = "udp",
    /** Also probe TCP / DNS-over-TLS on alive resolvers. */
    val tcp: Boolean = true,
    val dot: Boolean = false,
    /** Also walk the /24 neighbours of alive resolvers. */
    val neighbors: Boolean = false,
    /** Addresses or ranges never probed. */
    val blocked: List<String> = emptyList(),
    /** Stop after this many found resolvers; 0 = no limit. */
    val stopAfter: Int = 0,
    /** Targets already walked by an earlier run of this request (resume). */
    val resumeAt: Long = 0,
    /** Tunnel domain to check resolvers against, blank for none. */
    val tunnel: String = "",
    /** Root capture options (root scanner only). */
    val root: Boolean = false,
    val rootPcap: Boolean = false,
    val rootPort53: Boolean = false,
)
