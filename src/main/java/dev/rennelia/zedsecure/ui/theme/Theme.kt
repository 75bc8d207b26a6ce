/*
 * Builds the app theme: it picks a colour scheme for the chosen design, optionally animates
 * changes to it, and scales the screen density by the font and UI scale settings. The scheme comes
 * from the Bento or Glass palette, or otherwise from the system dynamic scheme or a MaterialKolor
 * scheme seeded from the accent preset. ZedSecureTheme then wraps content in
 * MaterialExpressiveTheme and provides the scaled density, the active design and the Bento and
 * Glass styles as composition locals. The colour helpers below are internal so other theme code
 * can build the same scheme outside composition.
 */
package dev.rennelia.zedsecure.ui.theme

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamicColorScheme
import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.ktx.animateColorScheme
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.BentoPrefs
import dev.rennelia.zedsecure.domain.model.ColorContrast
import dev.rennelia.zedsecure.domain.model.ColorStyle
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.domain.model.UiFont
import dev.rennelia.zedsecure.domain.model.UiScale
import dev.rennelia.zedsecure.ui.bento.BentoPalettes
import dev.rennelia.zedsecure.ui.bento.BentoStyle
import dev.rennelia.zedsecure.ui.bento.LocalBentoColors
import dev.rennelia.zedsecure.ui.bento.LocalBentoStyle
import dev.rennelia.zedsecure.ui.bento.bentoColorScheme
import dev.rennelia.zedsecure.ui.glass.GlassLook
import dev.rennelia.zedsecure.ui.glass.GlassPalette
import dev.rennelia.zedsecure.ui.glass.LocalGlassLook
import dev.rennelia.zedsecure.ui.glass.glassColorScheme

/**
 * The app theme. The colour scheme comes from the chosen design: Bento and Glass supply their own,
 * otherwise the system dynamic scheme (when [dynamicColor] is on and available) or a MaterialKolor
 * scheme around the chosen accent is used; [amoledBlack] turns the dark surfaces black.
 */
@Composable
fun ZedSecureTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    accentColor: Int = 0,
    amoledBlack: Boolean = false,
    colorStyle: ColorStyle = ColorStyle.ZedSecure,
    colorContrast: ColorContrast = ColorContrast.Standard,
    animateColors: Boolean = true,
    design: AppDesign = AppDesign.Bento,
    bento: BentoPrefs = BentoPrefs(),
    glass: GlassPrefs = GlassPrefs(),
    /** Language tag; chooses the typography and is handed to the Bento and Glass styles. */
    languageTag: String = "en",
    /** Font scale from Settings; the density below recomputes whenever it or the display scale changes. */
    fontScale: Float = 1f,
    /** Chosen UI font for the typography. */
    font: UiFont = UiFont.Auto,
    /** Whole-app size multiplier. Unlike font scale it scales every dp, not just the text. */
    uiScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // The dynamic scheme is only requested when dynamicColor is on. A null result, whether the
    // setting is off or the scheme is unavailable, falls through to the accent-based choices
    // below.
    val dynamic = if (dynamicColor) dynamicColorSchemeOrNull(darkTheme) else null
    // Bento derives its accent colours from the dynamic scheme when enabled, else from the chosen
    // ZedSecure accent.
    val bentoSeed = dynamic?.primary ?: accentSeed(accentColor)
    // Keyed on bento.palette rather than the whole BentoPrefs, so changing other Bento settings
    // reuses the same palette and only rebuilds bentoStyle further down.
    val bentoColors = remember(bento.palette, darkTheme, bentoSeed, amoledBlack) {
        BentoPalettes.of(bento.palette, darkTheme, bentoSeed, amoledBlack)
    }
    // Keyed on the whole GlassPrefs. Unlike Bento, the Glass palette ignores dynamicColor, the
    // accent and amoledBlack, so those settings do not change the Glass look.
    val glassColors = remember(glass, darkTheme) { GlassPalette.of(darkTheme, glass) }
    val baseScheme = when (design) {
        // Bento and Glass supply their own schemes instead of the MaterialKolor one below, so
        // everything that reads MaterialTheme colors follows the chosen design.
        AppDesign.Bento -> remember(bentoColors) { bentoColorScheme(bentoColors) }
        // Each branch's remember runs only while that design is selected, so switching designs
        // computes the new scheme fresh.
        AppDesign.Glass -> remember(glassColors) { glassColorScheme(glassColors) }
        else -> (dynamic ?: rememberZedColorScheme(darkTheme, accentColor, colorStyle, colorContrast)).let {
            // The AMOLED override runs after the dynamic-or-ZedSecure choice, so it applies to the
            // system dynamic scheme too. Bento receives amoledBlack through its palette instead,
            // and Glass never receives it.
            if (amoledBlack) it.amoled(darkTheme) else it
        }
    }
    // The third argument is false only when languageTag is exactly "fa". A tag such as "fa-IR"
    // still yields true.
    val bentoStyle = remember(bentoColors, bento, languageTag) { BentoStyle(bentoColors, bento, languageTag != "fa") }
    val glassLook = remember(glassColors, glass, languageTag) { GlassLook(glassColors, glass, languageTag != "fa") }

    // Animate colour changes with a spring instead of the library's default animation.
    // animateColorScheme is called with a lambda that supplies the spring spec. When animation is
    // off, the new scheme is used at once with no transition.
    val colorScheme = if (animateColors) {
        animateColorScheme(
            baseScheme,
            { spring(stiffness = Spring.StiffnessMediumLow) },
        )
    } else baseScheme

    // This is the density from the surrounding composition, so the ui scale multiplies the device
    // density rather than replacing it.
    val baseDensity = LocalDensity.current
    // The clamped value, not the raw uiScale, both keys the remember and multiplies the density.
    // Out-of-range values coming from settings therefore never reach Density.
    val safeScale = UiScale.clamp(uiScale)
    // Remember the scaled density per (density, fontScale, uiScale).
    val density = remember(baseDensity, fontScale, safeScale) {
        // At the defaults keep the exact instance Compose provided.
        if (fontScale == 1f && safeScale == 1f) baseDensity
        else Density(
            density = baseDensity.density * safeScale,
            fontScale = baseDensity.fontScale * fontScale,
        )
    }

    // Because sp converts to pixels through fontScale times density, uiScale enlarges text as well
    // as dp. For example, base density 2.75 with a system font scale of 1.1, Settings fontScale
    // 1.2 and uiScale 1.2 gives density 3.3 and fontScale 1.32.
    MaterialExpressiveTheme(
        colorScheme = colorScheme,
        motionScheme = MotionScheme.expressive(),
        shapes = zedShapes,
        // The language-specific typography is chosen in one place.
        typography = typographyFor(languageTag, design, font),
    ) {
        // Provide the scaled density and the active design to the whole screen tree. The scaled
        // density is what makes the ui-scale factor take effect.
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalAppDesign provides design,
            LocalBentoStyle provides bentoStyle,
            LocalBentoColors provides bentoColors,
            LocalGlassLook provides glassLook,
            content = content,
        )
    }
}

/** Builds the ZedSecure colour scheme from the chosen accent seed, palette style, and contrast. */
@Composable
internal fun rememberZedColorScheme(
    dark: Boolean,
    accent: Int,
    style: ColorStyle,
    contrast: ColorContrast,
): ColorScheme = remember(dark, accent, style, contrast) {
    // Keyed on all four inputs, so the MaterialKolor scheme is only regenerated when one of them
    // changes.
    zedColorScheme(dark, accent, style, contrast)
}

/**
 * The ZedSecure colour scheme for the user's choice. [ColorStyle.ZedSecure] pins the accent as primary
 * and keeps the brand teal / rose secondary-tertiary; every other style swaps the whole palette to that
 * algorithm around the chosen accent.
 */
internal fun zedColorScheme(
    dark: Boolean,
    accent: Int,
    style: ColorStyle,
    contrast: ColorContrast,
): ColorScheme {
    // An out-of-range or negative accent index does not throw. accentSeed uses getOrNull and falls
    // back to brandIris.
    val seed = accentSeed(accent)
    // In this branch the seed is passed both as seedColor and as the pinned primary. Secondary and
    // tertiary are fixed to the brand colours, whatever the accent.
    return if (style == ColorStyle.ZedSecure) {
        dynamicColorScheme(
            seedColor = seed,
            isDark = dark,
            primary = seed,
            secondary = brandTeal,
            tertiary = brandRose,
            style = PaletteStyle.TonalSpot,
            contrastLevel = contrast.level,
            specVersion = ColorSpec.SpecVersion.SPEC_2025,
        )
    } else {
        // Every other style leaves secondary and tertiary to the palette algorithm, so they change
        // with the accent seed and the style.
        dynamicColorScheme(
            seedColor = seed,
            isDark = dark,
            contrastLevel = contrast.level,
            style = style.palette,
            specVersion = ColorSpec.SpecVersion.SPEC_2025,
        )
    }
}

/** Accent seed for the MaterialKolor scheme. Follows the light preset; falls back to the brand iris. */
internal fun accentSeed(index: Int): Color =
    accentPresets.getOrNull(index)?.light ?: brandIris

/** Maps the app-local [ColorStyle] onto MaterialKolor's [PaletteStyle]. */
internal val ColorStyle.palette: PaletteStyle
    get() = when (this) {
        // Because this when is an expression with no else branch, it must cover every ColorStyle.
        // A new style therefore has to be mapped here before the code compiles.
        ColorStyle.TonalSpot -> PaletteStyle.TonalSpot
        ColorStyle.Vibrant -> PaletteStyle.Vibrant
        ColorStyle.Expressive -> PaletteStyle.Expressive
        ColorStyle.Rainbow -> PaletteStyle.Rainbow
        ColorStyle.FruitSalad -> PaletteStyle.FruitSalad
        ColorStyle.Fidelity -> PaletteStyle.Fidelity
        ColorStyle.Neutral -> PaletteStyle.Neutral
        ColorStyle.Monochrome -> PaletteStyle.Monochrome
        // ZedSecure pins the brand secondary/tertiary, so its palette is TonalSpot.
        ColorStyle.ZedSecure -> PaletteStyle.TonalSpot
    }

/**
 * The active design, made available to the components that differ between designs so each reads
 * the user's choice without the value being threaded through every call.
 */
val LocalAppDesign: ProvidableCompositionLocal<AppDesign> = staticCompositionLocalOf { AppDesign.Bento }
