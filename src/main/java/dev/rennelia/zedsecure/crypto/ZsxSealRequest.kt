/*
 * What the vault's "locked file" form asks for: the password, the file's name, an optional expiry
 * and the profiles to seal. ConfigRepository.lockedRequests fills in the profiles (one request per
 * file) and createLockedZsx turns a request into the file's bytes.
 */
package dev.rennelia.zedsecure.crypto

import dev.rennelia.zedsecure.domain.config.VpnProfile

/** A request to seal profiles into a password-locked .zsx file. */
data class ZsxSealRequest(
    val password: String,
    /** Base of the file name; blank uses the profile name (one file each) or "servers". */
    val name: String = "",
    /** Time (ms) after which the file no longer opens; null never expires. */
    val expiresAt: Long? = null,
    val profiles: List<VpnProfile> = emptyList(),
)
