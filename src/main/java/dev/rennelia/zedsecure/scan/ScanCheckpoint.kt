package dev.rennelia.zedsecure.scan

import kotlinx.serialization.Serializable

/** Serializable snapshot of an in-progress scan. */
@Serializable
data class ScanCheckpoint(
    val request: ScanRequest,
    val walked: Long,
    val planned: Long,
    val results: List<ResolverResult>,
    val savedAt: Long,
)
