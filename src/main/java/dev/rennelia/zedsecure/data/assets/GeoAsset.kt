package dev.rennelia.zedsecure.data.assets

/** A geo data file in the asset directory. */
data class GeoAsset(
    val name: String,
    val present: Boolean,
    val sizeBytes: Long,
    val updatedAt: Long,
)
