/*
 * The theme's shared values: brand colours and the accent presets the accent picker offers, the
 * app's corner shapes, the brand gradient, colour helpers (stored ARGB longs, readable ink on a
 * fill, the AMOLED black variant of a scheme), the per-screen personalisation, and the motion
 * budget that lets busy screens slow their ambient animation.
 */
package dev.rennelia.zedsecure.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/** The brand's three colours: iris is the default accent, teal and rose the pinned partners. */
val brandIris = Color(0xFF6750F5)
val brandTeal = Color(0xFF00A39A)
val brandRose = Color(0xFFE8467C)

/** One accent the user can pick: its [name] and the colour used on light surfaces. */
@Immutable
data class AccentPreset(val name: String, val light: Color)

/** The accents on offer, in picker order; the setting stores the index. */
val accentPresets: List<AccentPreset> = listOf(
    AccentPreset("Iris", brandIris),
    AccentPreset("Teal", brandTeal),
    AccentPreset("Rose", brandRose),
    AccentPreset("Ocean", Color(0xFF1E6FD9)),
    AccentPreset("Forest", Color(0xFF2E8B3E)),
    AccentPreset("Sunset", Color(0xFFF0642C)),
    AccentPreset("Amber", Color(0xFFE0A200)),
    AccentPreset("Violet", Color(0xFF9A3FD6)),
    AccentPreset("Cherry", Color(0xFFC7253E)),
    AccentPreset("Sky", Color(0xFF0EA5E9)),
    AccentPreset("Lime", Color(0xFF7CB518)),
    AccentPreset("Slate", Color(0xFF5B6B7F)),
    AccentPreset("Sunny", Color(0xFFF5C400)),
    AccentPreset("Mint", Color(0xFF20B486)),
)

/** Corner sizes of the Material components, one step rounder than the defaults. */
val zedShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

/** Brand gradients. */
object ZedGradients {
    /** The resting brand gradient, iris into rose. */
    val idle: Brush = Brush.linearGradient(listOf(brandIris, Color(0xFF9A5BF0), brandRose))
}

/** A colour stored as a 0xAARRGGBB number (as the settings keep custom colours). */
fun argbLongToColor(argb: Long): Color = Color(argb.toInt())

/** Black or white, whichever reads better on [background]. */
fun readableOn(background: Color): Color =
    if (background.luminance() > 0.4f) Color.Black else Color.White

/**
 * The system's dynamic (wallpaper) colour scheme. The desktop has none, so the accent-based schemes
 * are used.
 */
@Suppress("UNUSED_PARAMETER")
internal fun dynamicColorSchemeOrNull(dark: Boolean): ColorScheme? = null

/** This scheme with pure black backgrounds and surfaces in dark mode, for AMOLED screens. */
internal fun ColorScheme.amoled(dark: Boolean): ColorScheme =
    if (!dark) this
    else copy(
        background = Color.Black,
        surface = Color.Black,
        surfaceDim = Color.Black,
        surfaceContainerLowest = Color.Black,
        surfaceContainerLow = Color(0xFF0A0A0A),
        surfaceContainer = Color(0xFF111111),
    )

/** Per-screen colour choices passed down from the settings. */
@Immutable
data class Personalization(
    /** The colour that marks a live connection; null uses the theme's. */
    val connectedColor: Color? = null,
) {
    companion object {
        /** No overrides. */
        val Default = Personalization()
    }
}

/** How much ambient motion a screen may run. */
enum class MotionBudget {
    /** Every animation runs. */
    Full,

    /** Only animations tied to something happening run. */
    Throttled,

    /** No ambient animation (the window is hidden or the user asked for less motion). */
    Paused,
}

/** The motion budget of the current screen; the shell lowers it while the window is minimised. */
val LocalMotionBudget: ProvidableCompositionLocal<MotionBudget> = staticCompositionLocalOf { MotionBudget.Full }
