/*
 * An IKEv2 server as the IKEv2 sheet saves it. The password and PSK are kept sealed: the sheet
 * passes typed secrets through sealPassword / sealPsk before building the profile, so the stored
 * JSON (profiles file, backups) never holds them in plain text. SecretSeal.open gives them back
 * to the code that dials.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.crypto.SecretSeal
import kotlinx.serialization.Serializable

/** IKEv2 profile; [password] and [psk] are sealed strings. */
@Serializable
data class Ikev2Profile(
    val server: String = "",
    val remoteId: String = "",
    val localId: String = "",
    val authType: Ikev2Auth = Ikev2Auth.EAP_MSCHAPV2,
    val username: String = "",
    val password: String = "",
    val psk: String = "",
    val caCertPem: String = "",
    val userCertAlias: String = "",
    val ikeProposal: String = "",
    val espProposal: String = "",
    val mtu: Int = 1400,
) {
    /** The method in force; EAP-TLS (not offered by the sheet) authenticates by certificate. */
    val effectiveAuth: Ikev2Auth
        get() = if (authType == Ikev2Auth.EAP_TLS) Ikev2Auth.CERTIFICATE else authType

    companion object {
        /** Seals a typed password for storage. */
        fun sealPassword(plain: String): String = SecretSeal.seal(plain, "ikev2-password")

        /** Seals a typed pre-shared key for storage. */
        fun sealPsk(plain: String): String = SecretSeal.seal(plain, "ikev2-psk")
    }
}
