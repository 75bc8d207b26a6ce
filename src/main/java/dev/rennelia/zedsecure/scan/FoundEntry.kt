package dev.rennelia.zedsecure.scan

import kotlinx.serialization.Serializable

/** One serializable scanner hit. */
@Serializable
data class FoundEntry(
    val ip: String,
    val score: Int,
    val rtt: Int,
    val tunnel: Boolean? = null,
    val e2e: Boolean? = null,
    val network: String = "",
    val at: Long,
)
