/*
 * Immutable value holding a release's version, notes, optional download link and asset map.
 */
package dev.rennelia.zedsecure.data.update

/**
 * Defaults allow construction with only version and notes: null URL, empty assets.
 */
data class UpdateInfo(
    val versionName: String,
    val releaseNotes: String,
    val downloadUrl: String? = null,
    val assets: Map<String, String> = emptyMap()
)
