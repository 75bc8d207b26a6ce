/*
 * Everything known about one exit IP: place, network, risk flags, registry record, reverse name,
 * the DNS leak check and where the answer came from. Every field defaults, so a partial lookup
 * builds only what it has.
 */
package dev.rennelia.zedsecure.data.net

/** Details of an exit IP, merged from the lookups IpDetailsRepository makes. */
data class IpDetails(
    val ip: String? = null,
    val country: String? = null,
    val countryCode: String? = null,
    val region: String? = null,
    val city: String? = null,
    val postal: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val timezone: String? = null,
    val isp: String? = null,
    val org: String? = null,
    val asn: Long? = null,
    val asnDomain: String? = null,
    val route: String? = null,
    val usage: IpUsage = IpUsage.Unknown,
    val flags: IpFlags? = null,
    val registry: IpRegistry? = null,
    val sources: List<String> = emptyList(),
    val ipv6: String? = null,
    val hostname: String? = null,
    val dnsCheck: DnsCheck? = null,
    /** The lookups went through the tunnel's local port. */
    val usedTunnel: Boolean = false,
    /** The address lookups failed; only the IPv6 address and the DNS check are filled. */
    val partial: Boolean = false,
    /** A lookup is running for this snapshot (set by the screen's view model). */
    val loading: Boolean = false,
    val fetchedAt: Long = 0L,
)
