/*
 * Turns a BentoColors palette into a Material 3 ColorScheme and supplies a fallback BentoStyle for
 * composables that are given none. bentoColorScheme reads c.dark to choose the dark or light
 * builder. Both builders share the secondary and tertiary tone pairs, but they give the palette's
 * other roles different jobs. Two surface-container shades are blended from palette colours rather
 * than taken as they are. The outline is flattened to an opaque colour by compositeOver.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import dev.rennelia.zedsecure.domain.model.BentoPrefs

/**
 * Used only when no provider is above the caller: the dark brand palette, default BentoPrefs and
 * true. Because it is a static local, providing a new value recomposes the whole provided subtree
 * instead of only the readers.
 */
val LocalBentoStyle: ProvidableCompositionLocal<BentoStyle> = staticCompositionLocalOf {
    BentoStyle(BentoPalettes.brandDark, BentoPrefs(), true)
}

fun bentoColorScheme(c: BentoColors): ColorScheme {
    // lerp mixes each channel linearly. A channel of 0.0 in ground and 0.2 in surface gives 0.1
    // for low, and highest lies a quarter of the way from surface2 toward line.
    val low = lerp(c.ground, c.surface, 0.5f)
    val highest = lerp(c.surface2, c.line, 0.25f)
    // Dark mode makes lime the primary with stage as its container. Its error roles come from
    // danger and the coral tone.
    return if (c.dark) {
        darkColorScheme(
            primary = c.lime, onPrimary = c.onLime,
            primaryContainer = c.stage, onPrimaryContainer = c.onStage,
            inversePrimary = c.stage,
            secondary = c.violet.content, onSecondary = c.violet.container,
            secondaryContainer = c.violet.container, onSecondaryContainer = c.violet.content,
            tertiary = c.cyan.content, onTertiary = c.cyan.container,
            tertiaryContainer = c.cyan.container, onTertiaryContainer = c.cyan.content,
            background = c.ground, onBackground = c.ink,
            surface = c.ground, onSurface = c.ink,
            surfaceVariant = c.surface2, onSurfaceVariant = c.muted,
            surfaceTint = c.lime,
            inverseSurface = c.ink, inverseOnSurface = c.ground,
            error = c.danger, onError = c.onDanger,
            errorContainer = c.coral.container, onErrorContainer = c.coral.content,
            outline = compositeOver(c.muted.copy(alpha = 0.7f), c.ground),
            outlineVariant = c.line,
            scrim = Color.Black,
            surfaceBright = c.surface2, surfaceContainer = c.surface,
            surfaceContainerHigh = c.surface, surfaceContainerHighest = highest,
            surfaceContainerLow = low, surfaceContainerLowest = c.ground,
            surfaceDim = c.ground,
        )
    } else {
        // Light mode swaps the two: stage becomes primary and lime the container. bad on white
        // becomes the error colour and danger moves into the error container. The lowest container
        // is plain white, and dim falls back to surface2.
        lightColorScheme(
            primary = c.stage, onPrimary = c.onStage,
            primaryContainer = c.lime, onPrimaryContainer = c.onLime,
            inversePrimary = c.lime,
            secondary = c.violet.content, onSecondary = c.violet.container,
            secondaryContainer = c.violet.container, onSecondaryContainer = c.violet.content,
            tertiary = c.cyan.content, onTertiary = c.cyan.container,
            tertiaryContainer = c.cyan.container, onTertiaryContainer = c.cyan.content,
            background = c.ground, onBackground = c.ink,
            surface = c.ground, onSurface = c.ink,
            surfaceVariant = c.surface2, onSurfaceVariant = c.muted,
            surfaceTint = c.stage,
            inverseSurface = c.ink, inverseOnSurface = c.ground,
            error = c.bad, onError = Color.White,
            errorContainer = c.danger, onErrorContainer = c.onDanger,
            outline = compositeOver(c.muted.copy(alpha = 0.7f), c.ground),
            outlineVariant = c.line,
            scrim = Color.Black,
            surfaceBright = c.ground, surfaceContainer = c.surface,
            surfaceContainerHigh = c.surface, surfaceContainerHighest = c.surface2,
            surfaceContainerLow = low, surfaceContainerLowest = Color.White,
            surfaceDim = c.surface2,
        )
    }
}

/** Alpha-blend [foreground] over [background], giving an opaque colour. */
private fun compositeOver(foreground: Color, background: Color): Color {
    // Each channel is foreground times a plus background times 1 minus a. For the outline a is
    // 0.7, so a muted channel of 1.0 over a ground of 0.0 gives 0.7, and alpha is then fixed at 1.
    val a = foreground.alpha
    return Color(
        red = foreground.red * a + background.red * (1f - a),
        green = foreground.green * a + background.green * (1f - a),
        blue = foreground.blue * a + background.blue * (1f - a),
        alpha = 1f,
    )
}

/** The Bento colours of the nearest theme; ZedSecureTheme provides them with the Bento style. */
val LocalBentoColors: ProvidableCompositionLocal<BentoColors> = staticCompositionLocalOf { BentoPalettes.brandDark }

/** Theme-style access to the Bento colours (`BentoTheme.colors`), the same as [Bento.colors]. */
object BentoTheme {
    val colors: BentoColors
        @Composable @ReadOnlyComposable get() = Bento.colors
}
