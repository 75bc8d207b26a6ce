/*
 * One routing rule: which domains, IPs, ports and networks it matches and where matching traffic
 * goes. The outbound tag is "proxy", "direct", "block", or a profile tag made by profileTag, which
 * sends the traffic through that saved server. Locked rules come from the routing mode and are
 * changed there, not edited one by one.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** A routing rule. Empty match lists match nothing on that axis. */
@Serializable
data class RulesetItem(
    val id: String,
    val name: String = "",
    val enabled: Boolean = true,
    val locked: Boolean = false,
    /** Domain matchers in core form: `geosite:xx`, `domain:x`, `full:x`, `regexp:x`, `keyword:x` or a bare name. */
    val domain: List<String> = emptyList(),
    /** IP matchers: `geoip:xx` or an address / CIDR. */
    val ip: List<String> = emptyList(),
    /** Ports or ranges, e.g. "53,443,1000-2000"; blank for any. */
    val port: String = "",
    /** "tcp", "udp", "tcp,udp"; blank for any. */
    val network: String = "",
    val outboundTag: String = PROXY,
) {
    companion object {
        const val PROXY = "proxy"
        const val DIRECT = "direct"
        const val BLOCK = "block"
        private const val PROFILE_PREFIX = "profile:"

        /** The outbound tag that routes through the saved profile [id]. */
        fun profileTag(id: String): String = PROFILE_PREFIX + id

        /** The profile id of a [profileTag] tag, or null for any other tag. */
        fun profileIdOf(tag: String): String? =
            tag.takeIf { it.startsWith(PROFILE_PREFIX) }?.removePrefix(PROFILE_PREFIX)?.takeIf { it.isNotBlank() }
    }
}
