/*
 * The TLS layer of a server: none, TLS or REALITY, and the handshake details a share link can
 * carry. Comma lists (alpn) stay as text, the form the links and both cores' builders read.
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.Serializable

/** TLS / REALITY settings of a server. [security] is "", "tls" or "reality". */
@Serializable
data class SecurityConfig(
    val security: String = "",
    val sni: String? = null,
    val fingerprint: String? = null,
    /** Comma-separated ALPN names. */
    val alpn: String? = null,
    val allowInsecure: Boolean = false,
    val echConfigList: String? = null,
    val cipherSuites: String? = null,
    val verifyPeerCertByName: String? = null,
    /** REALITY public key, short id and spider path. */
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
)
