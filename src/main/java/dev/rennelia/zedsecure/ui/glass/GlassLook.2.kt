/*
 * Builds the glass-style settings pieces for appearance, and gives each wallpaper and tint enum
 * value a localized name. GlassAppearanceSection works out whether the look is dark, then shows
 * one LookChoice per ThemeMode. Each LookChoice passes a preview box with a ring to PreviewChoice,
 * which turns the preview, the label and a GlassRadio into one radio-style selectable column. A
 * tap never changes state here: it hands onUpdate a transform, and the caller applies that
 * transform to its current AppSettings.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassTint
import dev.rennelia.zedsecure.domain.model.GlassWallpaper
import dev.rennelia.zedsecure.domain.model.ThemeMode
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_appearance
import dev.rennelia.zedsecure.shared.resources.glass_bg_dusk
import dev.rennelia.zedsecure.shared.resources.glass_bg_graphite
import dev.rennelia.zedsecure.shared.resources.glass_bg_lagoon
import dev.rennelia.zedsecure.shared.resources.glass_bg_live
import dev.rennelia.zedsecure.shared.resources.glass_bg_plain
import dev.rennelia.zedsecure.shared.resources.glass_theme_dark
import dev.rennelia.zedsecure.shared.resources.glass_theme_light
import dev.rennelia.zedsecure.shared.resources.glass_theme_system
import dev.rennelia.zedsecure.shared.resources.glass_tint_blue
import dev.rennelia.zedsecure.shared.resources.glass_tint_brown
import dev.rennelia.zedsecure.shared.resources.glass_tint_cyan
import dev.rennelia.zedsecure.shared.resources.glass_tint_graphite
import dev.rennelia.zedsecure.shared.resources.glass_tint_green
import dev.rennelia.zedsecure.shared.resources.glass_tint_indigo
import dev.rennelia.zedsecure.shared.resources.glass_tint_mint
import dev.rennelia.zedsecure.shared.resources.glass_tint_orange
import dev.rennelia.zedsecure.shared.resources.glass_tint_pink
import dev.rennelia.zedsecure.shared.resources.glass_tint_purple
import dev.rennelia.zedsecure.shared.resources.glass_tint_red
import dev.rennelia.zedsecure.shared.resources.glass_tint_teal
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * A diagonal four-stop gradient with stops at 0, 0.35, 0.68 and 1. linearGradient with no start or
 * end spreads it across the bounds of whatever it fills.
 */
private val Photo = Brush.linearGradient(
    0f to Color(0xFFFF8D28),
    0.35f to Color(0xFFFF2D55),
    0.68f to Color(0xFF6155F5),
    1f to Color(0xFF00C3D0),
)

/**
 * The when is exhaustive over the enum, so a new GlassWallpaper value will not compile until it
 * has a string resource here.
 */
fun glassWallpaperName(kind: GlassWallpaper): StringResource = when (kind) {
    GlassWallpaper.Live -> Res.string.glass_bg_live
    GlassWallpaper.Lagoon -> Res.string.glass_bg_lagoon
    GlassWallpaper.Dusk -> Res.string.glass_bg_dusk
    GlassWallpaper.Graphite -> Res.string.glass_bg_graphite
    GlassWallpaper.Plain -> Res.string.glass_bg_plain
}

/**
 * This mapping stays private and, like the wallpaper one, must cover every GlassTint value to
 * compile.
 */
private fun tintName(tint: GlassTint): StringResource = when (tint) {
    GlassTint.Blue -> Res.string.glass_tint_blue
    GlassTint.Indigo -> Res.string.glass_tint_indigo
    GlassTint.Purple -> Res.string.glass_tint_purple
    GlassTint.Pink -> Res.string.glass_tint_pink
    GlassTint.Red -> Res.string.glass_tint_red
    GlassTint.Orange -> Res.string.glass_tint_orange
    GlassTint.Green -> Res.string.glass_tint_green
    GlassTint.Mint -> Res.string.glass_tint_mint
    GlassTint.Teal -> Res.string.glass_tint_teal
    GlassTint.Cyan -> Res.string.glass_tint_cyan
    GlassTint.Brown -> Res.string.glass_tint_brown
    GlassTint.Graphite -> Res.string.glass_tint_graphite
}

/* ----------------------------------------------------------- Settings sections pieces ----- */

@Composable
fun GlassAppearanceSection(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    // Effective appearance: System follows the real theme; the explicit modes force their side.
    val systemDark = isSystemInDarkTheme()
    val dark = when (settings.themeMode) {
        ThemeMode.System -> systemDark
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    GlassSectionHeader(stringResource(Res.string.glass_appearance))
    GlassGroup {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // The order of entries fixes the left-to-right order of the tiles, and the Row centres
            // them with 10dp between each.
            ThemeMode.entries.forEach { mode ->
                val label = when (mode) {
                    ThemeMode.System -> Res.string.glass_theme_system
                    ThemeMode.Light -> Res.string.glass_theme_light
                    ThemeMode.Dark -> Res.string.glass_theme_dark
                }
                // selected compares the stored mode, not the computed dark flag, so the System
                // tile is marked only when themeMode is System, even if the system theme is dark.
                LookChoice(
                    label = stringResource(label),
                    selected = settings.themeMode == mode,
                    darkPreview = when (mode) {
                        // The System tile previews the computed dark flag, and that flag comes
                        // from the stored mode. For example, with themeMode Light and a dark
                        // system theme, dark is false, so the System tile shows the light preview
                        // until System is picked.
                        ThemeMode.System -> dark; ThemeMode.Light -> false; ThemeMode.Dark -> true
                    },
                    onClick = { onUpdate { it.copy(themeMode = mode) } },
                )
            }
        }
    }
}

/**
 * This is a reusable radio-style tile: the preview content goes on top, a one-line label in the
 * middle and GlassRadio at the bottom, all 8dp apart.
 */
@Composable
private fun PreviewChoice(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    preview: @Composable () -> Unit,
) {
    val c = Glass.colors
    // remember keeps the same interaction source across recompositions. Because indication is
    // null, a press draws no ripple, and selection shows only through the caller's preview ring
    // and the radio.
    val interaction = remember { MutableInteractionSource() }
    // selectable with Role.RadioButton makes the whole column the tap target and tells
    // accessibility services it is one radio option.
    Column(
        modifier = modifier.selectable(
            selected = selected, interactionSource = interaction, indication = null,
            role = Role.RadioButton, onClick = onClick
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        preview()
        // maxLines 1 with an ellipsis and no wrapping keeps every tile's label row the same
        // height, so long translations cannot push the radios out of line.
        Text(
            label,
            style = GlassType.footnote().copy(fontWeight = FontWeight.Medium),
            color = c.label, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
        GlassRadio(selected = selected)
    }
}

/**
 * A selected tile gets a 2dp ring in the tint colour, and an unselected one a 0.5dp ring in the
 * separator colour. The shape is passed in so the ring follows the same corners as the clip.
 */
private fun Modifier.choiceRing(selected: Boolean, c: dev.rennelia.zedsecure.ui.glass.GlassColors, shape: Shape) =
    this.border(width = if (selected) 2.dp else 0.5.dp,
        color = if (selected) c.tint else c.separator, shape = shape)

@Composable
private fun LookChoice(label: String, selected: Boolean, darkPreview: Boolean, onClick: () -> Unit) {
    val c = Glass.colors
    // One shape is used for both clip and choiceRing, so the content and its border share the same
    // 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    PreviewChoice(
        label = label, selected = selected, onClick = onClick,
        preview = {
            Box(
                modifier = Modifier.fillMaxWidth().height(92.dp)
                    .clip(shape).background(Color.Transparent)
                    .choiceRing(selected, c, shape),
            ) {
                // darkPreview only picks which mock preview to draw inside the ringed box, and the
                // ring stays the same in both cases.
                if (darkPreview) DarkLookPreview() else LightLookPreview()
            }
        },
    )
}
