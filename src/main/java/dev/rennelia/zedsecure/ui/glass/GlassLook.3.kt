/*
 * Builds the appearance settings screen for the glass design from the current settings.glass
 * values. GlassLookSection holds no state of its own: every toggle, slider, tile and orb reads its
 * value from the passed settings. Each control hands onUpdate a function that copies AppSettings
 * with one glass field replaced, so a change only appears once the caller applies it and
 * recomposes with the new settings. MaterialChoice and ControlChoice draw small preview tiles
 * inside PreviewChoice, and Bit places rounded blocks in those tiles by fractions of the tile
 * size.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassConnect
import dev.rennelia.zedsecure.domain.model.GlassMaterial
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_accent
import dev.rennelia.zedsecure.shared.resources.glass_ambient_wash
import dev.rennelia.zedsecure.shared.resources.glass_bg_animate
import dev.rennelia.zedsecure.shared.resources.glass_bg_animate_sub
import dev.rennelia.zedsecure.shared.resources.glass_colored_groups
import dev.rennelia.zedsecure.shared.resources.glass_compact
import dev.rennelia.zedsecure.shared.resources.glass_connect_control
import dev.rennelia.zedsecure.shared.resources.glass_control_flat
import dev.rennelia.zedsecure.shared.resources.glass_control_glass
import dev.rennelia.zedsecure.shared.resources.glass_corner_radius
import dev.rennelia.zedsecure.shared.resources.glass_design_name
import dev.rennelia.zedsecure.shared.resources.glass_home_header
import dev.rennelia.zedsecure.shared.resources.glass_material_foot
import dev.rennelia.zedsecure.shared.resources.glass_render_foot
import dev.rennelia.zedsecure.shared.resources.glass_show_ping
import dev.rennelia.zedsecure.shared.resources.glass_wallpaper_blur
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import org.jetbrains.compose.resources.stringResource
import kotlin.math.roundToInt

/** Draws one rounded block of a preview tile, placed by fractions of the box size. */
@Composable
private fun BoxScope.Bit(x: Float, y: Float, w: Float, h: Float, color: Color, radius: Dp) {
    // The box fills its parent so the fractions scale against the whole tile; on a 100×60 px tile,
    // x = 0.2 puts the block's left edge at 20 px.
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                // The corner radius is converted to pixels inside the draw scope, so it stays the
                // same in dp whatever the tile size.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x * size.width, y * size.height),
                    size = Size(w * size.width, h * size.height),
                    cornerRadius = CornerRadius(radius.toPx()),
                )
            }
    )
}

/**
 * onUpdate takes a transform from old to new AppSettings rather than a finished value; each
 * handler below copies only the one glass field it owns and leaves every other part of s as it
 * was.
 */
@Composable
fun GlassLookSection(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    val g = settings.glass
    val c = Glass.colors

    GlassSectionHeader(text = stringResource(Res.string.glass_design_name))
    GlassGroup {
        GlassRow {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // One tile is shown per GlassMaterial entry, in declaration order, and its label
                // is the enum name as it stands rather than a string resource; a tile counts as
                // selected only when it equals g.material.
                GlassMaterial.entries.forEach { kind ->
                    MaterialChoice(kind, kind.name, g.material == kind) {
                        onUpdate { s -> s.copy(glass = s.glass.copy(material = kind)) }
                    }
                }
            }
        }
    }
    GlassFooter(text = stringResource(Res.string.glass_material_foot))

    GlassSectionHeader(text = stringResource(Res.string.glass_connect_control))
    GlassGroup {
        GlassRow {
            Row(Modifier.fillMaxWidth()) {
                // Both tiles take weight(1f), so they split the row width equally around the fixed
                // 10dp spacer.
                ControlChoice(GlassConnect.Flat, stringResource(Res.string.glass_control_flat), g.connect == GlassConnect.Flat,
                    Modifier.weight(1f)) { onUpdate { s -> s.copy(glass = s.glass.copy(connect = GlassConnect.Flat)) } }
                Spacer(Modifier.width(10.dp))
                ControlChoice(GlassConnect.Glass, stringResource(Res.string.glass_control_glass), g.connect == GlassConnect.Glass,
                    Modifier.weight(1f)) { onUpdate { s -> s.copy(glass = s.glass.copy(connect = GlassConnect.Glass)) } }
            }
        }
    }

    Spacer(Modifier.height(24.dp))
    GlassGroup {
        GlassRow(
            title = stringResource(Res.string.glass_accent),
            trailing = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // An orb gets its ring only when g.accentArgb equals orb.value.toLong()
                    // exactly; if a stored accent matches none of the listed colors, every orb is
                    // drawn with a 0.dp border and none looks selected.
                    GlassAccentOrbs.forEach { orb ->
                        Box(
                            Modifier
                                .size(17.dp)
                                .clip(CircleShape)
                                .background(orb)
                                .border(
                                    if (g.accentArgb == orb.value.toLong()) 1.5.dp else 0.dp,
                                    c.ink.copy(alpha = 0.9f),
                                    CircleShape
                                )
                                .clickable { onUpdate { s -> s.copy(glass = s.glass.copy(accentArgb = orb.value.toLong())) } }
                        )
                    }
                }
            }
        )
        GlassHairline()
        // The slider is limited to 8–36 and its label rounds for display, but the unrounded float
        // is what gets stored in radius.
        GlassSlider(
            label = stringResource(Res.string.glass_corner_radius),
            value = g.radius,
            min = 8f, max = 36f,
            fmt = { it.roundToInt().toString() },
            onChange = { v -> onUpdate { s -> s.copy(glass = s.glass.copy(radius = v)) } }
        )
    }

    Spacer(Modifier.height(24.dp))
    GlassGroup {
        // These two rows are fixed: they always show checked, are marked locked, ignore changes
        // and read nothing from settings.
        GlassToggleRow(
            title = stringResource(Res.string.glass_colored_groups),
            checked = true,
            onChange = {},
            locked = true,
        )
        GlassHairline()
        GlassToggleRow(
            title = stringResource(Res.string.glass_ambient_wash),
            checked = true,
            onChange = {},
            locked = true,
        )
        GlassHairline()
        // Animated background is the only toggle in this group backed by a settings field.
        GlassToggleRow(
            title = stringResource(Res.string.glass_bg_animate),
            checked = g.animateBg,
            onChange = { on -> onUpdate { s -> s.copy(glass = s.glass.copy(animateBg = on)) } },
            sub = stringResource(Res.string.glass_bg_animate_sub),
        )
        GlassHairline()
        // wallpaperBlur is stored as an Int while the slider works in floats, so the value is
        // widened on the way in and rounded on the way out; a drag ending at 47.6 stores 48.
        GlassSlider(
            label = stringResource(Res.string.glass_wallpaper_blur),
            value = g.wallpaperBlur.toFloat(),
            min = 0f, max = 120f,
            fmt = { it.roundToInt().toString() },
            onChange = { v -> onUpdate { s -> s.copy(glass = s.glass.copy(wallpaperBlur = v.roundToInt())) } }
        )
    }
    // The render footnote is shown only where the platform does not report itself as a computer.
    val platform = LocalPlatform.current
    if (!platform.isComputer) {
        GlassFooter(text = stringResource(Res.string.glass_render_foot))
    }

    GlassSectionHeader(text = stringResource(Res.string.glass_home_header))
    // Compact layout and ping display each write straight to their own glass field, like the
    // toggles above.
    GlassGroup {
        GlassToggleRow(title = stringResource(Res.string.glass_compact), checked = g.homeCompact,
            onChange = { on -> onUpdate { s -> s.copy(glass = s.glass.copy(homeCompact = on)) } })
        GlassHairline()
        GlassToggleRow(title = stringResource(Res.string.glass_show_ping), checked = g.showPing,
            onChange = { on -> onUpdate { s -> s.copy(glass = s.glass.copy(showPing = on)) } })
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  MATERIAL & CONTROL PREVIEW TILES
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun MaterialChoice(kind: GlassMaterial, label: String, selected: Boolean, onClick: () -> Unit) {
    // Only Tinted differs in the preview, filling with the accent at 35% alpha; every other
    // material uses the plain group color. A selected tile gets a thicker border in the accent
    // color instead of the edge color.
    val c = Glass.colors
    val shape = RoundedCornerShape(16.dp)
    val tinted = kind == GlassMaterial.Tinted
    PreviewChoice(label, selected, onClick) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(shape)
                .background(if (tinted) c.accent.copy(alpha = 0.35f) else c.group)
                .border(if (selected) 1.5.dp else 1.dp, if (selected) c.accent else c.edge, shape)
        )
    }
}

/**
 * Both connect kinds draw the same bar, set 20% in from the left and 35% down, 60% wide and 30%
 * tall; on a 100×60 px tile that is a 60×18 block at (20, 21). Only its color tells them apart:
 * translucent white for Glass, the accent for Flat. The selected border follows the same rule as
 * the material tiles.
 */
@Composable
private fun ControlChoice(kind: GlassConnect, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Glass.colors
    val shape = RoundedCornerShape(14.dp)
    val glassBit = Color.White.copy(alpha = 0.42f)
    PreviewChoice(label, selected, onClick, modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(shape)
                .background(c.group)
                .border(if (selected) 1.5.dp else 1.dp, if (selected) c.accent else c.edge, shape)
        ) {
            if (kind == GlassConnect.Glass) {
                Bit(0.2f, 0.35f, 0.6f, 0.3f, glassBit, 10.dp)
            } else {
                Bit(0.2f, 0.35f, 0.6f, 0.3f, c.accent, 10.dp)
            }
        }
    }
}

/**
 * Tapping an orb stores its color value in accentArgb, so these entries are also the only values
 * the selection ring can match; white is the last choice.
 */
private val GlassAccentOrbs: List<Color> = listOf(
    Color(0xFFF2E08C), Color(0xFF65E0C0), Color(0xFF9FB5E8),
    Color(0xFFE79AA8), Color(0xFFBFE08E), Color(0xFFA29BFE), Color.White
)
