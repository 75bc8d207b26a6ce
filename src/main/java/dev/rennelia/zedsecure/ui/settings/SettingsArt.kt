/*
 * Pairs a settings entry's key with its icon, backdrop polygon and accent hue index.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Immutable
import androidx.graphics.shapes.RoundedPolygon
import org.jetbrains.compose.resources.DrawableResource

@Immutable
internal class SettingsArt(
    val key: String,
    val icon: DrawableResource,
    val shape: RoundedPolygon,
    val hue: Int,
)
