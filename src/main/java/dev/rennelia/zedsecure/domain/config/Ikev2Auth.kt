/*
 * The ways an IKEv2 profile can authenticate; the sheet offers the first three.
 */
package dev.rennelia.zedsecure.domain.config

/** IKEv2 authentication method. */
enum class Ikev2Auth { EAP_MSCHAPV2, CERTIFICATE, PSK, EAP_TLS }
