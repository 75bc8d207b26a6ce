/*
 * Backdrop choices, serialized by constant name, so an entry's name must stay stable across saves.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** What sits behind the glass chrome: an animated scene, a gradient, or a plain slate. */
@Serializable
enum class GlassWallpaper {
    Live,
    Lagoon,
    Dusk,
    Graphite,
    Plain,
}
