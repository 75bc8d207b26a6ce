package dev.rennelia.zedsecure.data.net

/** Connection metadata: client IP, network, ASN, colo and location. */
data class SpeedMeta(
    val clientIp: String?,
    val network: String?,
    val asn: Long?,
    val colo: String?,
    val coloCity: String?,
    val country: String?,
    val city: String?,
)
