/*
 * Pairs a settings entry's key with its icon, backdrop polygon and accent hue index, and holds the
 * two small types the art badges use: their colour pair and the shared-transition scopes.
 *
 * Builds the decorative badges shown for settings entries. Each badge is a tinted, clipped shape
 * with an icon centred on it, and it can move as a shared element between screens. artColors
 * supplies ArtBadge's default colours. sharedArt only takes effect inside a provider of
 * LocalArtTransition. PressableArtBadge animates its spin and squash values and hands them to
 * ArtBadge as lambdas, which are read in the shape's graphics layer.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.RoundedPolygon
import com.materialkolor.ktx.toHct
import com.materialkolor.ktx.toneColor
import com.materialkolor.palettes.TonalPalette
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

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

// Degrees between adjacent art hues: a sixth of a full turn.
private const val HUE_STEP = 60.0

/**
 * The shared-transition scopes for the settings art.
 *
 * Null where no transition is available, in which case [sharedArt] leaves the modifier unchanged.
 */
val LocalArtTransition = staticCompositionLocalOf<ArtTransition?> { null }

/**
 * Container and content colours for an art hue, derived from the theme's primary colour with its
 * hue rotated by [hue] steps.
 *
 * Chroma is capped at 40 and, unless the primary is already close to grey (below 8), raised to at
 * least 28. Dark themes use tones 30/90, light themes 90/25.
 */
@Composable
fun artColors(hue: Int): ArtColors {
    val colors = MaterialTheme.colorScheme
    // Any surface with luminance below 0.5 counts as dark. This choice picks the tone pair and is
    // also a remember key, so switching themes recomputes the colours.
    val dark = colors.surface.luminance() < 0.5f
    // Only the primary colour, darkness and hue are keys. Changes to other colorScheme colours
    // reuse the cached result.
    return remember(colors.primary, dark, hue) {
        val primary = colors.primary.toHct()
        val chroma = primary.chroma.coerceAtMost(40.0).let {
            // For example, a primary with chroma 60 is capped to 40, and one with 20 is raised to
            // 28. One with 5 stays at 5, so near-grey primaries keep muted art.
            if (it < 8.0) it else it.coerceAtLeast(28.0)
        }
        // For example, a primary hue of 300 with hue 2 gives 300 + 120 = 420, which wraps to 60.
        val palette = TonalPalette.fromHueAndChroma((primary.hue + hue * HUE_STEP) % 360.0, chroma)
        if (dark) ArtColors(palette.toneColor(30), palette.toneColor(90))
        else ArtColors(palette.toneColor(90), palette.toneColor(25))
    }
}

/**
 * Marks a badge as a shared element keyed by its art, so it moves between the screens that show it.
 *
 * Does nothing when [LocalArtTransition] provides no scopes.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.sharedArt(art: SettingsArt): Modifier {
    val transition = LocalArtTransition.current ?: return this
    // Bounds follow the theme's default spatial motion.
    val movement = MaterialTheme.motionScheme.defaultSpatialSpec<Rect>()
    // Remembering the transform keeps the same BoundsTransform instance across recompositions
    // while the motion spec is unchanged.
    val bounds = remember(movement) { BoundsTransform { _, _ -> movement } }
    with(transition.shared) {

        // Badges built from arts with the same key share this state key, which is how the badge on
        // one screen pairs with the one on the next.
        return sharedElement(
            rememberSharedContentState(key = "settings-art-${art.key}"),
            boundsTransform = bounds,
            animatedVisibilityScope = transition.visibility,
        )
    }
}

/**
 * A tinted shape behind the art's icon.
 *
 * [spin] (degrees) and [squash] (scale factor) are applied through a graphics layer on the shape
 * only. Defaults are the resting pose.
 */
@Composable
fun ArtBadge(
    art: SettingsArt,
    modifier: Modifier = Modifier,
    size: Dp = 42.dp,
    spin: () -> Float = { 0f },
    squash: () -> Float = { 1f },
    colors: ArtColors = artColors(art.hue),
) {
    val shape = art.shape.toShape()
    Box(
        modifier = modifier
            .sharedArt(art)
            .size(size),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    // The spin and squash lambdas are invoked inside the layer block. Animated
                    // changes therefore only update the layer and do not recompose ArtBadge.
                    rotationZ = spin()
                    val s = squash()
                    scaleX = s
                    scaleY = s
                }
                .clip(shape)
                .background(colors.container),
        )
        // The icon sits outside the transformed box, so it neither spins nor scales. It is half
        // the badge size, for example 21dp on the default 42dp badge.
        Icon(
            painter = painterResource(art.icon),
            contentDescription = null,
            modifier = Modifier.size(size * 0.5f),
            tint = colors.content,
        )
    }
}

/**
 * An [ArtBadge] that rotates and shrinks while [pressed].
 */
@Composable
fun PressableArtBadge(art: SettingsArt, pressed: Boolean, modifier: Modifier = Modifier, size: Dp = 42.dp, colors: ArtColors = artColors(art.hue)) {
    val spec = MaterialTheme.motionScheme.fastSpatialSpec<Float>()
    // Both animations share the fast spatial spec, so pressing and releasing animate at the same
    // speed.
    val spin = animateFloatAsState(
        targetValue = if (pressed) 40f else 0f,
        animationSpec = spec,
        label = "art-spin",
    )
    val squash = animateFloatAsState(
        targetValue = if (pressed) 0.86f else 1f,
        animationSpec = spec,
        label = "art-squash",
    )
    // The property references defer the value reads to ArtBadge's graphics layer instead of
    // reading them here.
    ArtBadge(art, modifier, size, spin::value, squash::value, colors)
}
