/*
 * Result of the DNS leak probe: which resolver answered, whether the answer was a fake-DNS address
 * from inside the tunnel, and who runs that resolver.
 */
package dev.rennelia.zedsecure.data.net

/** The resolver seen by the DNS leak probe. */
data class DnsCheck(
    /** Address of the resolver that answered (or the fake-DNS address). */
    val ip: String,
    /** The query was answered inside the tunnel with a fake-DNS address. */
    val intercepted: Boolean = false,
    val isp: String? = null,
    val country: String? = null,
    val countryCode: String? = null,
)
