package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/**
 * Glass theme preferences.
 */
@Serializable
data class GlassPrefs(
    val material: GlassMaterial = GlassMaterial.Clear,
    val wallpaper: GlassWallpaper = GlassWallpaper.Live,
    val tint: GlassTint = GlassTint.Blue,
    val connect: GlassConnect = GlassConnect.Z,
    val glassLists: Boolean = true,
    val shrinkTabBar: Boolean = true,
    // Animated card motion — default OFF.
    val motionHighlights: Boolean = false,
    val reduceTransparency: Boolean = false,
    // Home screen glances — speed, timer, and card visibility.
    val homeSpeed: Boolean = true,
    val homeTimer: Boolean = true,
    val homeCard: Boolean = true,
)
