package dev.rennelia.zedsecure.scan

import kotlinx.serialization.Serializable

/** Result of one tunnel probe. */
@Serializable
data class TunnelProbe(
    val ok: Boolean,
    val setupMs: Int = 0,
    val totalMs: Int = 0,
    val error: String? = null,
)
