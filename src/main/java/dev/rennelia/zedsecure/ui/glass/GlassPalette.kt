/*
 * Builds the complete colour set for the glass screens from a dark-mode flag and the user's glass
 * preferences, and gives the top colour of each wallpaper. of() first resolves a card fill and a
 * chrome fill, then passes them with fixed light and dark pairs into GlassColors by position.
 * Accent, green, red and orange come from IosColors rather than literals. Because every argument
 * is positional, their order must match the GlassColors constructor exactly.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.domain.model.GlassMaterial
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.domain.model.GlassWallpaper

/**
 * Every colour the Liquid Glass screens read. Reduce-transparency swaps the
 * translucent fills for their solid equivalents.
 */
object GlassPalette {

    fun of(dark: Boolean, prefs: GlassPrefs): GlassColors {
        val tinted = prefs.material == GlassMaterial.Tinted
        val solidFallback = prefs.reduceTransparency
        // Opaque cell fill, used for cards when reduce-transparency is on and for list rows
        // whenever glassLists is off.
        val solidCell = if (dark) Color(0xFF1C1C1E) else Color.White

        // Branch order matters: reduce-transparency beats every other case, and the
        // dark-and-tinted case must come before plain dark. For example, dark and tinted with
        // reduce off gives alpha 0xDB, much denser than plain dark's 0x61.
        val card = when {
            solidFallback -> solidCell
            dark && tinted -> Color(0xDB28282C)
            dark -> Color(0x612C2C30)
            tinted -> Color(0xD6FFFFFF)
            else -> Color(0x80FFFFFF)
        }
        // Opaque chrome, used as the chrome fallback and also passed on as its own field.
        val chromeSolid = if (dark) Color(0xFF2C2C2E) else Color(0xFFF9F9FB)
        // Same precedence as card: reduce-transparency first, then dark-and-tinted, dark, tinted
        // and finally the translucent light default.
        val chrome = when {
            solidFallback -> chromeSolid
            dark && tinted -> Color(0xDB242426)
            dark -> Color(0x661E1E20)
            tinted -> Color(0xCCFFFFFF)
            else -> Color(0x61FFFFFF)
        }

        // List rows get the card colour only when glassLists is set. The later flag is glassLists
        // && !solidFallback, so with reduce-transparency on it is false and cards are solidCell
        // anyway.
        return GlassColors(
            dark,
            IosColors.tint(prefs.tint, dark),
            if (dark) Color.White else Color.Black,
            if (dark) Color(0x9EEBEBF5) else Color(0x9E3C3C43),
            if (dark) Color(0x4DEBEBF5) else Color(0x4D3C3C43),
            if (dark) Color(0x1FFFFFFF) else Color(0x293C3C43),
            if (dark) Color(0x5C787880) else Color(0x33787880),
            if (dark) Color(0x3D767680) else Color(0x1F767680),
            if (dark) Color.Black else Color(0xFFF2F2F7),
            if (prefs.glassLists) card else solidCell,
            solidCell,
            chrome,
            chromeSolid,
            card,
            if (dark) Color(0x94FFFFFF) else Color.White,
            if (dark) Color(0x12FFFFFF) else Color(0x47FFFFFF),
            if (dark) Color(0x42FFFFFF) else Color(0xCCFFFFFF),
            if (dark) Color(0x38FFFFFF) else Color(0xF2FFFFFF),
            if (dark) Color(0x1CFFFFFF) else Color(0x12000000),
            if (dark) Color(0x38FFFFFF) else Color(0xF5FFFFFF),
            if (dark) Color(0x6B000000) else Color(0x2E000000),
            if (dark) Color(0xF51E1E20) else Color(0xF5F9F9FB),
            if (dark) Color(0xF528282A) else Color(0xF5FCFCFD),
            IosColors.green(dark),
            IosColors.red(dark),
            IosColors.orange(dark),
            if (dark) Color(0x80000000) else Color(0x1F000000),
            prefs.glassLists && !solidFallback,
            solidFallback,
            prefs.wallpaper,
        )
    }

    /** The top colour of each wallpaper, light vs dark. */
    fun wallpaperTop(kind: GlassWallpaper, dark: Boolean): Color = when (kind) {
        // Depends only on the wallpaper and dark flag, not on prefs. Because this when over the
        // enum is an expression, adding a wallpaper value fails to compile until it gets a case
        // here.
        GlassWallpaper.Live -> if (dark) Color(0xFF17191E) else Color(0xFFE4E8EF)
        GlassWallpaper.Lagoon -> if (dark) Color(0xFF031327) else Color(0xFFE2EFFF)
        GlassWallpaper.Dusk -> if (dark) Color(0xFF1A0712) else Color(0xFFFFF0E6)
        GlassWallpaper.Graphite -> if (dark) Color(0xFF121317) else Color(0xFFE1E5EC)
        GlassWallpaper.Plain -> if (dark) Color.Black else Color(0xFFF2F2F7)
    }
}
