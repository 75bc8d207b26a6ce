/*
 * Paints the backdrop that glass surfaces sit over and builds Material color schemes from a set of
 * glass colors. drawGlassWallpaper picks a fill from the wallpaper kind and the dark flag. That
 * fill is a flat rect, a three-stop vertical gradient, or a two-stop gradient with one or two soft
 * ellipseGlow spots drawn on top. glassColorScheme maps the tint, green and red of GlassColors
 * onto every Material role, blending containers toward a dark or light base. LocalGlassLook
 * carries the current GlassLook down the tree, and glassSurface picks the glass cell color or the
 * caller's default depending on Glass.active.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.domain.model.GlassWallpaper

// Background wallpapers — the visible gradient backdrop the glass refracts.
fun DrawScope.drawGlassWallpaper(kind: GlassWallpaper, dark: Boolean) {
    // Each branch reads dark on its own, so every kind has paired light and dark backdrops; glow
    // positions and sizes never depend on dark, only their colors do.
    when (kind) {
        GlassWallpaper.Plain -> drawRect(if (dark) Color.Black else Color(0xFFF2F2F7))
        // The stops sit at 0, 0.52 and 1 of the height, so the middle color falls just past
        // halfway down rather than at the exact center.
        GlassWallpaper.Live -> drawRect(
            Brush.verticalGradient(
                0f to (if (dark) Color(0xFF17191E) else Color(0xFFE4E8EF)),
                0.52f to (if (dark) Color(0xFF0B0C0F) else Color(0xFFECEEF3)),
                1f to (if (dark) Color(0xFF000000) else Color(0xFFF2F2F7)),
            ),
        )
        GlassWallpaper.Dusk -> {
            // The base gradient fills the whole canvas first and the glows after it blend over it;
            // drawing them in the other order would cover the glows.
            drawRect(
                Brush.verticalGradient(
                    listOf(
                        if (dark) Color(0xFF1A0712) else Color(0xFFFFF0E6),
                        if (dark) Color(0xFF0A0410) else Color(0xFFF6EDFB),
                    ),
                ),
            )
            // Upper-left spot: center at 20% of width and 6% of height, with half-axes of 85% of
            // width and 42% of height, so it spills well past the left and top edges.
            ellipseGlow(0.2f, 0.06f, 0.85f, 0.42f, if (dark) Color(0x61FF9230) else Color(0x5CFF8D28))
            // The second spot sits lower right, at 90% of width and 60% of height, and is slightly
            // smaller than the first.
            ellipseGlow(0.9f, 0.6f, 0.8f, 0.4f, if (dark) Color(0x52DB34F2) else Color(0x3DCB30E0))
        }
        GlassWallpaper.Lagoon -> {
            drawRect(
                Brush.verticalGradient(
                    listOf(
                        if (dark) Color(0xFF031327) else Color(0xFFE2EFFF),
                        if (dark) Color(0xFF010812) else Color(0xFFEEF5FA),
                    ),
                ),
            )
            // Lagoon mirrors Dusk's layout: the first glow sits near the top right and the second
            // near the left side.
            ellipseGlow(0.82f, 0.06f, 0.85f, 0.42f, if (dark) Color(0x730091FF) else Color(0x5C0088FF))
            ellipseGlow(0.08f, 0.58f, 0.8f, 0.4f, if (dark) Color(0x4700D2E0) else Color(0x4700C3D0))
        }
        GlassWallpaper.Graphite -> {
            drawRect(
                Brush.verticalGradient(
                    listOf(
                        if (dark) Color(0xFF121317) else Color(0xFFE1E5EC),
                        if (dark) Color(0xFF050506) else Color(0xFFECEEF2),
                    ),
                ),
            )
            // Graphite adds only a single glow, near the top right.
            ellipseGlow(0.8f, 0.08f, 0.85f, 0.42f, if (dark) Color(0x3D98989D) else Color(0xE6FFFFFF))
        }
    }
}

/** Soft radial glow whose footprint stretches to [rx]×[ry] of the canvas,
 *  fading to nothing by the ellipse edge. */
private fun DrawScope.ellipseGlow(cx: Float, cy: Float, rx: Float, ry: Float, color: Color) {
    // rx and ry act as half-axes, not full widths, because a circle of radius h is stretched
    // horizontally by w / h, which gives a horizontal radius of w; for example, a 1000×2000 canvas
    // with rx 0.85 and ry 0.42 gives w 850 and h 840, a scale of about 1.012.
    val w = size.width * rx
    val h = size.height * ry
    // A zero-size canvas or zero radius returns here, which also keeps w / h from dividing by
    // zero.
    if (w <= 0f || h <= 0f) return
    val cxPx = size.width * cx
    val cyPx = size.height * cy
    val center = Offset(cxPx, cyPx)
    // Scaling about the glow center keeps that point fixed, so the circle and its gradient, both
    // given in unscaled coordinates, stay centered at cxPx, cyPx.
    withTransform({ scale(w / h, 1f, Offset(cxPx, cyPx)) }) {
        // The gradient reaches full transparency at 72% of the radius and stays clear out to the
        // circle edge, so the visible glow is smaller than the ellipse and has no hard rim.
        drawCircle(
            brush = Brush.radialGradient(
                0f to color,
                0.72f to color.copy(alpha = 0f),
                center = center,
                radius = h,
            ),
            radius = h,
            center = center,
        )
    }
}

/** Tint-derived semantic schemes, so accents and glass surfaces react to
 *  the active preset. */
fun glassColorScheme(c: GlassColors): ColorScheme = if (c.dark) {
    // In the dark scheme, containers blend a near-black base toward the accent, where the fraction
    // is how far along they go: 0.32 puts primaryContainer about a third of the way to tint.
    // On-container colors blend the accent toward white. Secondary reuses tint, tertiary takes
    // green and error takes red.
    darkColorScheme(
        primary = c.tint,
        onPrimary = Color.White,
        primaryContainer = lerp(Color(0xFF1C1C1E), c.tint, 0.32f),
        onPrimaryContainer = lerp(c.tint, Color.White, 0.55f),
        inversePrimary = lerp(c.tint, Color.Black, 0.20f),
        secondary = c.tint,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFF2C2C2E),
        onSecondaryContainer = Color.White,
        tertiary = c.green,
        onTertiary = Color.Black,
        tertiaryContainer = lerp(Color(0xFF1C1C1E), c.green, 0.30f),
        onTertiaryContainer = lerp(c.green, Color.White, 0.5f),
        background = Color.Black,
        onBackground = Color.White,
        surface = Color.Black,
        onSurface = Color.White,
        surfaceVariant = Color(0xFF3A3A3C),
        onSurfaceVariant = Color(0xFF8D8D93),
        surfaceTint = c.tint,
        inverseSurface = Color(0xFFF2F2F7),
        inverseOnSurface = Color.Black,
        error = c.red,
        onError = Color.White,
        errorContainer = lerp(Color(0xFF1C1C1E), c.red, 0.3f),
        onErrorContainer = lerp(c.red, Color.White, 0.5f),
        outline = Color(0xFF545458),
        outlineVariant = Color(0xFF38383A),
        scrim = Color.Black,
        surfaceBright = Color(0xFF2C2C2E),
        surfaceDim = Color.Black,
        surfaceContainerLowest = Color.Black,
        surfaceContainerLow = Color(0xFF1C1C1E),
        surfaceContainer = Color(0xFF1C1C1E),
        surfaceContainerHigh = Color(0xFF2C2C2E),
        surfaceContainerHighest = Color(0xFF3A3A3C),
    )
} else {
    // The light scheme blends from white with smaller fractions, 0.15 to 0.18, so containers stay
    // pale, and it pulls on-container colors toward black instead of white.
    lightColorScheme(
        primary = c.tint,
        onPrimary = Color.White,
        primaryContainer = lerp(Color.White, c.tint, 0.16f),
        onPrimaryContainer = lerp(c.tint, Color.Black, 0.45f),
        inversePrimary = lerp(c.tint, Color.White, 0.35f),
        secondary = c.tint,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE5E5EA),
        onSecondaryContainer = Color.Black,
        tertiary = c.green,
        onTertiary = Color.White,
        tertiaryContainer = lerp(Color.White, c.green, 0.18f),
        onTertiaryContainer = lerp(c.green, Color.Black, 0.5f),
        background = Color(0xFFF2F2F7),
        onBackground = Color.Black,
        surface = Color(0xFFF2F2F7),
        onSurface = Color.Black,
        surfaceVariant = Color(0xFFE5E5EA),
        onSurfaceVariant = Color(0xFF8A8A8E),
        surfaceTint = c.tint,
        inverseSurface = Color(0xFF1C1C1E),
        inverseOnSurface = Color.White,
        error = c.red,
        onError = Color.White,
        errorContainer = lerp(Color.White, c.red, 0.15f),
        onErrorContainer = lerp(c.red, Color.Black, 0.45f),
        outline = Color(0xFFC6C6C8),
        outlineVariant = Color(0xFFD8D8DC),
        scrim = Color.Black,
        surfaceDim = Color(0xFFE5E5EA),
        surfaceBright = Color.White,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color(0xFFF9F9FB),
        surfaceContainerHighest = Color(0xFFE5E5EA),
        surfaceContainerLow = Color.White,
        surfaceContainerLowest = Color.White,
    )
}

/**
 * Since this is a static local, providing a new GlassLook recomposes the whole subtree under the
 * provider rather than only the readers.
 */
val LocalGlassLook: ProvidableCompositionLocal<GlassLook> = staticCompositionLocalOf {
    // With no provider above it, code sees the light palette built from default GlassPrefs, with
    // latin set to true.
    GlassLook(
        GlassPalette.of(dark = false, prefs = GlassPrefs()),
        GlassPrefs(),
        latin = true,
    )
}

/**
 * The surface color a card/row/sheet-bg should paint with: glass cell fill
 * while a glass style is active, the caller's [default] (usually Material
 * `surfaceContainer…`) otherwise. One screen-source serves both looks.
 */
@Composable
@ReadOnlyComposable
fun glassSurface(default: Color): Color =
    if (Glass.active) Glass.colors.cell else default
