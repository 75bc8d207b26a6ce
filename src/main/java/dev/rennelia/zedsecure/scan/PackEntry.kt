package dev.rennelia.zedsecure.scan

/** An IP address paired with a name. */
data class PackEntry(
    val ip: String,
    val name: String,
)
