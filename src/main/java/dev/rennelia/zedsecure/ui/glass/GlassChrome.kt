/*
 * Builds the glass chrome: two layer backdrops, one for the wallpaper and one for scrolling
 * content, are merged into a combined backdrop. A full-screen layer paints the wallpaper and
 * records it into the wallpaper backdrop. A strip under the status bar then draws a blurred,
 * tinted copy of whatever backdrop it is given. That strip only shows recorded content once the
 * layers feeding its backdrop have drawn.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.isRenderEffectSupported
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur

@Composable
fun rememberGlassChrome(): GlassChromeBackdrops {
    val wall = rememberLayerBackdrop()
    val scroll = rememberLayerBackdrop()
    val combined = rememberCombinedBackdrop(wall, scroll)
    // Keyed on all three backdrops, so the holder is rebuilt only when one of them changes
    // identity.
    return remember(wall, scroll, combined) {
        GlassChromeBackdrops(wall, scroll, combined)
    }
}

@Composable
fun GlassWallpaperLayer(backdrop: LayerBackdrop, modifier: Modifier = Modifier) {
    val g = Glass.colors
    // drawBehind sits inside layerBackdrop in the chain, so the wallpaper it paints is what the
    // backdrop records.
    Box(
        modifier
            .fillMaxSize()
            .layerBackdrop(backdrop)
            .drawBehind { drawGlassWallpaper(g.wallpaper, g.dark) },
    )
}

/**
 * Top chrome under the status bar: a blurred, tinted backdrop that fades out
 * downward where render effects are supported, else a flat gradient scrim in
 * the wallpaper tone. Draws nothing when there is no status bar inset.
 */
@Composable
fun GlassTopEdge(backdrop: Backdrop, modifier: Modifier = Modifier) {
    val g = Glass.colors
    val inset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    if (inset <= 0.dp) return
    // The extra 14dp lets the fade run past the inset. For example, a 24dp status bar gives a 38dp
    // strip.
    val height = inset + 14.dp
    val shade = GlassPalette.wallpaperTop(g.wallpaper, g.dark)

    // Reduced mode and devices without render effects take this path.
    if (g.reduced || !isRenderEffectSupported()) {
        Box(
            modifier
                .fillMaxWidth()
                .height(height)
                .drawBehind {
                    drawRect(
                        brush = Brush.verticalGradient(
                            0f to shade.copy(alpha = 0.96f),
                            0.55f to shade.copy(alpha = 0.9f),
                            1f to shade.copy(alpha = 0f),
                        ),
                    )
                },
        )
        return
    }

    // Used as a DstIn mask, this keeps full alpha for the top 55% and then fades to nothing. On a
    // 38dp strip, it stays solid to about 20.9dp.
    val fade = Brush.verticalGradient(
        0f to Color.Black,
        0.55f to Color.Black,
        1f to Color.Transparent,
    )
    // Blurs the backdrop by 10dp and tints it with the shade at 35%. The fade mask is applied
    // last, over both.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .drawBackdrop(
                backdrop = backdrop,
                shape = { RectangleShape },
                effects = { blur(10.dp.toPx()) },
                highlight = null,
                shadow = null,
                onDrawSurface = { drawRect(color = shade.copy(alpha = 0.35f)) },
                onDrawFront = {
                    drawRect(brush = fade, blendMode = BlendMode.DstIn)
                },
            ),
    )
}
