/*
 * Pairs a settings entry's key with its icon, backdrop polygon and accent hue index, and holds the
 * two small types the art badges use: their colour pair and the shared-transition scopes.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.graphics.shapes.RoundedPolygon
import org.jetbrains.compose.resources.DrawableResource

@Immutable
class SettingsArt(
    val key: String,
    val icon: DrawableResource,
    val shape: RoundedPolygon,
    val hue: Int,
)

/** Container and content colours of an art badge. */
@Immutable
class ArtColors(val container: Color, val content: Color)

/** The scopes a settings page gives its art badges so they move as shared elements between pages. */
@OptIn(ExperimentalSharedTransitionApi::class)
class ArtTransition(val shared: SharedTransitionScope, val visibility: AnimatedVisibilityScope)
