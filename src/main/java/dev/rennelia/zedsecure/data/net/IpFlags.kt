/*
 * Risk flags a lookup service reports for an address.
 */
package dev.rennelia.zedsecure.data.net

/** Risk flags of an address; [vpnService] names the VPN provider when known. */
data class IpFlags(
    val vpn: Boolean,
    val proxy: Boolean,
    val tor: Boolean,
    val datacenter: Boolean,
    val abuser: Boolean,
    val vpnService: String? = null,
)
