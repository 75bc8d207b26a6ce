/*
 * The glass look: the resolved colours and preferences of the glass design (GlassLook), and the
 * glass settings pieces that edit them. GlassAppearanceSection picks the theme mode from preview
 * tiles, GlassLookSection the accent tint and wallpaper, GlassLookRows the material, the connect
 * control and the look and home switches; GlassDesignPreview is the design picker's thumbnail.
 * Every change leaves through onUpdate as a transform of AppSettings.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassConnect
import dev.rennelia.zedsecure.domain.model.GlassMaterial
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.domain.model.GlassTint
import dev.rennelia.zedsecure.domain.model.GlassWallpaper
import dev.rennelia.zedsecure.domain.model.ThemeMode
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_detect_location_title
import dev.rennelia.zedsecure.shared.resources.glass_accent
import dev.rennelia.zedsecure.shared.resources.glass_ambient_wash
import dev.rennelia.zedsecure.shared.resources.glass_appearance
import dev.rennelia.zedsecure.shared.resources.glass_background
import dev.rennelia.zedsecure.shared.resources.glass_bg_animate
import dev.rennelia.zedsecure.shared.resources.glass_bg_animate_sub
import dev.rennelia.zedsecure.shared.resources.glass_bg_dusk
import dev.rennelia.zedsecure.shared.resources.glass_bg_graphite
import dev.rennelia.zedsecure.shared.resources.glass_bg_lagoon
import dev.rennelia.zedsecure.shared.resources.glass_bg_live
import dev.rennelia.zedsecure.shared.resources.glass_bg_plain
import dev.rennelia.zedsecure.shared.resources.glass_clear
import dev.rennelia.zedsecure.shared.resources.glass_colored_groups
import dev.rennelia.zedsecure.shared.resources.glass_compact
import dev.rennelia.zedsecure.shared.resources.glass_connect_control
import dev.rennelia.zedsecure.shared.resources.glass_control_button
import dev.rennelia.zedsecure.shared.resources.glass_control_flat
import dev.rennelia.zedsecure.shared.resources.glass_control_glass
import dev.rennelia.zedsecure.shared.resources.glass_control_slider
import dev.rennelia.zedsecure.shared.resources.glass_control_switch
import dev.rennelia.zedsecure.shared.resources.glass_control_z
import dev.rennelia.zedsecure.shared.resources.glass_corner_radius
import dev.rennelia.zedsecure.shared.resources.glass_design_name
import dev.rennelia.zedsecure.shared.resources.glass_home_card
import dev.rennelia.zedsecure.shared.resources.glass_home_header
import dev.rennelia.zedsecure.shared.resources.glass_home_speed
import dev.rennelia.zedsecure.shared.resources.glass_home_timer
import dev.rennelia.zedsecure.shared.resources.glass_lists
import dev.rennelia.zedsecure.shared.resources.glass_material_foot
import dev.rennelia.zedsecure.shared.resources.glass_motion
import dev.rennelia.zedsecure.shared.resources.glass_motion_sub
import dev.rennelia.zedsecure.shared.resources.glass_reduce
import dev.rennelia.zedsecure.shared.resources.glass_render_foot
import dev.rennelia.zedsecure.shared.resources.glass_section_footer
import dev.rennelia.zedsecure.shared.resources.glass_section_title
import dev.rennelia.zedsecure.shared.resources.glass_show_ping
import dev.rennelia.zedsecure.shared.resources.glass_shrink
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
import dev.rennelia.zedsecure.shared.resources.glass_tinted
import dev.rennelia.zedsecure.shared.resources.glass_wallpaper_blur
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Resolved colors and preferences for the glass UI. */
@Immutable
class GlassLook(val colors: GlassColors, val prefs: GlassPrefs, val latin: Boolean)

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
    // The real system theme, which the System tile previews.
    val systemDark = isSystemInDarkTheme()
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
                        // The System tile previews the real system theme, whatever mode is
                        // stored, so it shows what picking System would give.
                        ThemeMode.System -> systemDark; ThemeMode.Light -> false; ThemeMode.Dark -> true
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
            // darkPreview only picks which mock preview is drawn inside the ringed box, and the
            // ring stays the same in both cases.
            lookChoiceContent(selected, c, shape, darkPreview)
        },
    )
}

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

@Composable
private fun MaterialChoice(kind: GlassMaterial, label: String, selected: Boolean, onClick: () -> Unit) {
    // Only Tinted differs in the preview: heavy frost on the sample capsule instead of a faint one.
    val c = Glass.colors
    val shape = RoundedCornerShape(16.dp)
    val tinted = kind == GlassMaterial.Tinted
    PreviewChoice(label, selected, onClick) {
        choiceContent(selected, c, shape, tinted)
    }
}

/**
 * Each connect kind shows a small sample of its control; the selected tile gets the tint ring.
 */
@Composable
private fun ControlChoice(kind: GlassConnect, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Glass.colors
    val shape = RoundedCornerShape(14.dp)
    val glassBit = Color.White.copy(alpha = 0.42f)
    PreviewChoice(label, selected, onClick, modifier) {
        controlChoiceContent(selected, c, shape, kind, glassBit)
    }
}

/*
 * Composes a full-screen preview whose backdrop, ink and card fills all switch on the glass
 * palette's dark flag, then layers a header strip, a centered Z mark and three cards over it. The
 * private helpers below build AppSettings copies that differ only in themeMode, and
 * updateThemeMode passes such a transform to onUpdate instead of changing settings itself.
 */
/**
 * A preview of the overall design: a dark-adaptive backdrop with a header bar,
 * the Z mark and three glass cards to read light vs dark at a glance.
 */
@Composable
fun GlassDesignPreview() {
    // Read once and shared by the backdrop lambda and every color choice, so the whole preview
    // flips together.
    val dark = Glass.colors.dark
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawPreviewWallpaper(dark) },
    ) {
        // Light mode gets darker ink and more opaque white fills (0.60 against 0.16 alpha), so
        // shapes stay visible on a light backdrop.
        val ink = if (dark) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.75f)
        val cardFill = if (dark) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.60f)

        // Tiny brand header
        Bit(0.12f, 0.09f, 0.50f, 0.05f, ink, 3.dp)

        // ZED Z mark
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            GlassZMark(
                color = if (dark) Color.White.copy(alpha = 0.80f) else Color(0xFFB9C4D8),
                modifier = Modifier
                    .padding(bottom = 18.dp)
                    .size(width = 34.dp, height = 30.dp),
            )
        }

        // Glass cards
        Bit(0.08f, 0.64f, 0.84f, 0.10f, cardFill, 10.dp)
        Bit(0.08f, 0.86f, 0.60f, 0.09f, cardFill, 12.dp)
        Bit(0.74f, 0.86f, 0.18f, 0.09f, cardFill, 12.dp)
    }
}

/** Explicit theme choices of the appearance section. */
private fun setLightTheme(it: AppSettings): AppSettings = it.copy(themeMode = ThemeMode.Light)
private fun setDarkTheme(it: AppSettings): AppSettings = it.copy(themeMode = ThemeMode.Dark)
/**
 * Follow-system wins: with on true the result is System whatever dark says, while on=false and
 * dark=true gives Dark.
 */
private fun themeFromToggles(on: Boolean, dark: Boolean, it: AppSettings): AppSettings =
    it.copy(themeMode = if (on) ThemeMode.System else if (dark) ThemeMode.Dark else ThemeMode.Light)

/** Reflects the dark-adaptive model: an explicit Light/Dark choice versus follow-system. */
private fun updateThemeMode(onUpdate: ((AppSettings) -> AppSettings) -> Unit, dark: Boolean, on: Boolean) =
    onUpdate { themeFromToggles(on, dark, it) }

/*
 * Builds the small phone-screen thumbnail for a look choice, plus helpers around it. The
 * composable sizes and clips a box, fills its background for the light or dark preview, then
 * places bars and cards at fractional positions. A draw helper turns fractions of a DrawScope's
 * size into a rounded rectangle. Two pure helpers pass a glass-preference change through a
 * settings-updating callback.
 */
/** Miniature screen preview drawn inside a look choice. */
@Composable
private fun lookChoiceContent(selected: Boolean, c: GlassColors, shape: RoundedCornerShape, darkPreview: Boolean) {
    // Padding comes after choiceRing and before clip, so a selected preview is inset 2dp instead
    // of 0.5dp and its background is clipped inside that inset.
    Box(
        modifier = Modifier.size(width = 66.dp, height = 124.dp)
            .choiceRing(selected, c, shape)
            .padding(if (selected) 2.dp else 0.5.dp)
            .clip(shape)
            .background(if (darkPreview) Color.Black else Color(0xFFF2F2F7)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Colors flip with darkPreview so the pieces contrast with the black or near-white
        // background.
        val bar = if (darkPreview) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.75f)
        val card = if (darkPreview) Color(0xFF1C1C1E) else Color.White
        val glassFill = if (darkPreview) Color(0xCC505054) else Color(0xE6FFFFFF)

        Bit(0.12f, 0.12f, 0.46f, 0.05f, bar, 3.dp)

        // Two card rows, then the glass bar along the bottom.
        Bit(0.09f, 0.26f, 0.82f, 0.24f, card, 8.dp)
        Bit(0.09f, 0.55f, 0.82f, 0.16f, card, 8.dp)

        // The first and third arguments put the two glass pieces side by side: 0.09 + 0.64 ends at
        // 0.73, a 0.02 gap precedes 0.75, and 0.75 + 0.16 ends at 0.91, the cards' right edge
        // (0.09 + 0.82).
        Bit(0.09f, 0.86f, 0.64f, 0.09f, glassFill, 10.dp)
        Bit(0.75f, 0.86f, 0.16f, 0.09f, glassFill, 10.dp)
    }
}

/** Draws a rounded rectangle from fractional coordinates of the scope's size. */
private fun AppearanceCanvasBit(
    color: Color,
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    radius: Dp,
    scope: DrawScope,
) {
    // For a 200×400 scope with x = 0.1 and y = 0.25, topLeft is (20, 100); the radius converts to
    // pixels with the scope's density.
    scope.drawRoundRect(
        color = color,
        topLeft = Offset(scope.size.width * x, scope.size.height * y),
        size = Size(scope.size.width * w, scope.size.height * h),
        cornerRadius = CornerRadius(scope.run { radius.toPx() }),
    )
}

/**
 * The lambda rebuilds AppSettings from whatever settings onUpdate supplies, so change always
 * transforms that value's glass field.
 */
private fun edit(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    change: (GlassPrefs) -> GlassPrefs,
) = onUpdate { it.copy(glass = change(it.glass)) }

/**
 * Only material is replaced; the other GlassPrefs fields carry over.
 */
private fun GlassPrefs.select(look: GlassMaterial) = copy(material = look)

/*
 * Renders a settings section where the user picks an accent tint and a background wallpaper for
 * the glass look. The caller owns the settings. Each pick is sent through onUpdate as a function
 * from AppSettings to AppSettings. The new selection only shows once the caller passes updated
 * prefs back in. Tints are drawn as circular radio-style swatches in a wrapping row, and
 * wallpapers use a list row with labelled options.
 */
/**
 * A null title or footer falls back to a localized string, and containerMod is passed to the outer
 * section container.
 */
@Composable
fun GlassLookSection(
    prefs: GlassPrefs,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    title: String? = null,
    footer: String? = null,
    containerMod: Modifier = Modifier,
) {
    // c supplies the label colour and the dark flag used to resolve each swatch colour.
    val c = Glass.colors

    // Applies a change to the glass preferences inside the app settings.
    fun edit(change: (GlassPrefs) -> GlassPrefs) {
        // Only the glass field is replaced, so other settings pass through unchanged. onUpdate
        // gets the transform rather than a finished value, so it applies to whatever settings the
        // caller holds at that moment.
        onUpdate { s -> s.copy(glass = change(s.glass)) }
    }

    GlassSettingsSection(title = title ?: stringResource(Res.string.glass_section_title), footer = footer ?: stringResource(Res.string.glass_section_footer), containerMod = containerMod) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)) {
            // Accent
            Text(stringResource(Res.string.glass_accent), color = c.label, style = GlassType.body())
            Spacer(Modifier.height(12.dp))
            // FlowRow so the tint swatches wrap onto further lines instead of
            // overflowing off-screen.
            FlowRow(
                modifier = Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(13.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp),
            ) {
                // There is one swatch per enum entry, in declaration order.
                GlassTint.entries.forEach { tint ->
                    val tc = IosColors.tint(tint, c.dark)
                    // At most one swatch is marked selected, since prefs.tint holds a single
                    // value.
                    val on = prefs.tint == tint
                    val name = stringResource(tintName(tint))
                    // Modifier order sets the layout. The border spans the full 34dp box, then 5dp
                    // padding leaves a 24dp filled circle. This leaves a 2.5dp gap between the
                    // 2.5dp ring and the colour.
                    Box(
                        Modifier
                            .size(34.dp)
                            .then(if (on) Modifier.border(2.5.dp, tc, CircleShape) else Modifier)
                            .padding(5.dp)
                            .clip(CircleShape)
                            .background(tc)
                            .semantics {
                                // Screen readers hear the tint name, since the swatch has no
                                // visible text.
                                contentDescription = name
                            }
                            .selectable(
                                selected = on,
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = true,
                                role = Role.RadioButton,
                            ) {
                                // With indication set to null there is no ripple, so the ring is
                                // the only selection feedback. Tapping the already selected swatch
                                // still sends the same tint through edit.
                                edit { it.copy(tint = tint) }
                            },
                    )
                }
            }
        }

        // Background
        GlassListRow(
            stringResource(Res.string.glass_background),
            GlassWallpaper.entries.map { it to stringResource(glassWallpaperName(it)) },
            prefs.wallpaper,
            showDivider = true,
        ) { v -> edit { it.copy(wallpaper = v) } }
    }
}

/*
 * Builds the glass look settings toggles as GlassSwitchRow rows, each showing a current value and
 * reporting a change as a transform function rather than a new object. The server location toggle
 * edits AppSettings directly through onUpdate, while every other toggle passes a GlassPrefs copy
 * lambda to edit together with onUpdate. The reduce transparency flag gates other
 * rows: while it is on, the glass lists and motion rows appear disabled.
 */
/**
 * Reads detectServerLocation from settings but every other value from prefs, so each row shows
 * whatever snapshot of each object the caller passes.
 */
@Composable
private fun GlassLookSectionSwitches(
    settings: AppSettings,
    onUpdate: (((AppSettings) -> AppSettings) -> Unit),
    prefs: GlassPrefs,
) {
    GlassSwitchRow(
        stringResource(Res.string.bento_detect_location_title),
        settings.detectServerLocation,
        { v -> onUpdate { it.copy(detectServerLocation = v) } },
    )
    // Disabled whenever prefs.reduceTransparency is true; the stored glassLists value is left as
    // is and still passed as the checked state.
    GlassSwitchRow(
        stringResource(Res.string.glass_lists),
        prefs.glassLists,
        { v -> edit(onUpdate) { it.copy(glassLists = v) } },
        enabled = !prefs.reduceTransparency,
    )
    GlassSwitchRow(
        stringResource(Res.string.glass_shrink),
        prefs.shrinkTabBar,
        { v -> edit(onUpdate) { it.copy(shrinkTabBar = v) } },
    )
    // Not shown on computer platforms.
    if (!LocalPlatform.current.isComputer) {
        GlassSwitchRow(
            stringResource(Res.string.glass_motion),
            subtitle = stringResource(Res.string.glass_motion_sub),
            checked = prefs.motionHighlights,
            enabled = !prefs.reduceTransparency,
            onCheckedChange = { v -> edit(onUpdate) { it.copy(motionHighlights = v) } },
        )
    }
    // Turning this on disables the glass lists and motion rows above on the next recomposition,
    // since their enabled flags read this same prefs.reduceTransparency.
    GlassSwitchRow(
        stringResource(Res.string.glass_reduce),
        prefs.reduceTransparency,
        { v -> edit(onUpdate) { it.copy(reduceTransparency = v) } },
    )
}

/**
 * These home toggles are never disabled by reduceTransparency; each edits a single GlassPrefs
 * field through edit.
 */
@Composable
private fun GlassLookSectionHomeSwitches(
    prefs: GlassPrefs,
    onUpdate: (((AppSettings) -> AppSettings) -> Unit),
) {
    GlassSwitchRow(
        stringResource(Res.string.glass_home_speed),
        prefs.homeSpeed,
        { v -> edit(onUpdate) { it.copy(homeSpeed = v) } },
    )
    GlassSwitchRow(
        stringResource(Res.string.glass_home_timer),
        prefs.homeTimer,
        { v -> edit(onUpdate) { it.copy(homeTimer = v) } },
    )
    GlassSwitchRow(
        stringResource(Res.string.glass_home_card),
        prefs.homeCard,
        { v -> edit(onUpdate) { it.copy(homeCard = v) } },
    )
}

/*
 * Draws a small preview tile for one glass material choice: a diagonal gradient backdrop striped
 * with translucent white bars, with a frosted capsule bar of three icons along the bottom edge.
 * `tinted` switches the capsule between heavy white frost with dark icons and faint frost with
 * white icons. `selected` passes through to `choiceRing` and widens the inset between that ring
 * and the picture.
 */
/**
 * Built once and shared by every tile; with no start or end given, the gradient runs corner to
 * corner across the area it fills.
 */
private val MaterialPhoto = Brush.linearGradient(
    listOf(Color(0xFF3A2E4E), Color(0xFF8A6A6A), Color(0xFFD9A86C)),
)

// Preview tile of a material choice: striped photo backdrop with a sample capsule bar.
@Composable
private fun choiceContent(selected: Boolean, c: GlassColors, shape: RoundedCornerShape, tinted: Boolean) {
    val frost = if (tinted) Color(0xD1FFFFFF) else Color(0x24FFFFFF)
    val ink = if (tinted) Color.Black.copy(alpha = 0.72f) else Color.White
    // Padding comes after `choiceRing` and before `clip`, so the ring stays outside the rounded
    // picture, and the photo and stripes are clipped to `shape`.
    Box(
        modifier = Modifier
            .size(width = 132.dp, height = 96.dp)
            .choiceRing(selected, c, shape)
            .padding(if (selected) 2.dp else 0.5.dp)
            .clip(shape)
            .background(MaterialPhoto)
            .drawBehind {
                // Stripes are 5dp wide and start every 13dp, leaving 8dp gaps. On a 131dp width
                // the eleventh stripe starts at 130dp and runs past the edge, where the clip cuts
                // it.
                var x = 0f
                val stripe = 5.dp.toPx()
                val gap = 13.dp.toPx()
                while (x < size.width) {
                    drawRect(Color.White.copy(alpha = 0.28f), Offset(x, 0f), Size(stripe, size.height))
                    x += gap
                }
            },
    ) {
        val capsule = GlassShapes.capsule
        // The shadow does not clip and is drawn before the clip, so it spreads outside the capsule
        // while the frost and highlight stay inside.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(10.dp)
                .fillMaxWidth()
                .height(32.dp)
                .shadow(4.dp, capsule, clip = false)
                .clip(capsule)
                .background(frost)
                .glassHighlight(capsule, Color.White.copy(alpha = 0.95f))
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(ink))
            Box(Modifier.size(12.dp).clip(CircleShape).background(ink))
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(ink))
        }
    }
}

/*
 * Builds two settings rows for the glass look: one picks the material and one picks the control
 * kind. Each choice reads its selected state from the passed GlassPrefs. On click, it hands edit
 * both onUpdate and a copy-based lambda, so changes leave as transformations rather than in-place
 * mutation. Neither row holds state of its own; both redraw from whatever prefs the caller passes
 * next.
 */
// Row offering the clear and tinted glass materials.
@Composable
private fun materialRow(
    prefs: GlassPrefs,
    onUpdate: (((AppSettings) -> AppSettings) -> Unit)
) {
    // selectableGroup lets accessibility services announce the two choices as one set of mutually
    // exclusive options. The 22dp gaps with centered arrangement keep the pair clustered in the
    // middle rather than stretched to the edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .padding(start = 12.dp, end = 12.dp, top = 18.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is derived by equality with prefs.material, so exactly one of the two choices
        // shows selected for any Clear or Tinted value.
        MaterialChoice(
            kind = GlassMaterial.Clear,
            label = stringResource(Res.string.glass_clear),
            selected = prefs.material == GlassMaterial.Clear,
            onClick = {
                edit(onUpdate) { it.copy(material = GlassMaterial.Clear) }
            },
        )
        MaterialChoice(
            kind = GlassMaterial.Tinted,
            label = stringResource(Res.string.glass_tinted),
            selected = prefs.material == GlassMaterial.Tinted,
            onClick = {
                edit(onUpdate) { it.copy(material = GlassMaterial.Tinted) }
            },
        )
    }
}

// Row offering one equally wide choice per glass control kind.
@Composable
private fun connectRow(
    prefs: GlassPrefs,
    onUpdate: (((AppSettings) -> AppSettings) -> Unit)
) {
    // Unlike the material row, spacing here is a fixed 8dp. Width is shared out by weight: with
    // four modes, three gaps take 24dp and each choice gets a quarter of the rest.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .padding(start = 12.dp, end = 12.dp, top = 14.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The four controls the glass home draws; Flat and Glass are older names of the button,
        // Peek of the Z. Because the when below is used as a value, every entry needs a label branch.
        listOf(GlassConnect.Z, GlassConnect.Button, GlassConnect.Switch, GlassConnect.Slider).forEach { mode ->
            val label = when (mode) {
                GlassConnect.Z, GlassConnect.Peek ->
                    stringResource(Res.string.glass_control_z)
                GlassConnect.Flat -> stringResource(Res.string.glass_control_flat)
                GlassConnect.Glass -> stringResource(Res.string.glass_control_glass)
                GlassConnect.Button ->
                    stringResource(Res.string.glass_control_button)
                GlassConnect.Switch ->
                    stringResource(Res.string.glass_control_switch)
                GlassConnect.Slider ->
                    stringResource(Res.string.glass_control_slider)
            }
            // The click lambda captures this iteration's mode, so each choice writes its own
            // connect value.
            ControlChoice(
                kind = mode,
                label = label,
                selected = prefs.connect == mode,
                modifier = Modifier.weight(1f),
                onClick = { edit(onUpdate) { it.copy(connect = mode) } },
            )
        }
    }
}

// Gives the node an accessibility description.
private fun SemanticsPropertyReceiver.describeAs(name: String) {
    // The assignment overwrites any description set earlier on the same receiver.
    contentDescription = name
}

/*
 * Draws the sample content of the glass look settings: one composable renders a fixed 86 dp tile
 * holding a small copy of a connection control, and one draw-scope helper paints the preview
 * wallpaper. The tile takes its colours from GlassColors, switching its background on c.dark. The
 * wallpaper helper always passes the Live wallpaper to drawGlassWallpaper, so only dark changes.
 */
// Tile of a connection choice: a small sample of the given control kind.
@Composable
private fun controlChoiceContent(
    selected: Boolean, c: GlassColors, shape: RoundedCornerShape, kind: GlassConnect, glassBit: Color,
) {
    // Padding sits after choiceRing and before clip, so the tile's background is inset 2 dp when
    // selected and 0.5 dp otherwise.
    Box(
        modifier = Modifier.fillMaxWidth().height(86.dp)
            .choiceRing(selected, c, shape).padding(if (selected) 2.dp else 0.5.dp)
            .clip(shape).background(if (c.dark) Color(0xFF15171B) else Color(0xFFEEF1F4)),
        contentAlignment = Alignment.Center,
    ) {
        // Each GlassConnect value has its own branch with no else, so a new value needs a branch
        // here.
        when (kind) {
            // The mark's tint follows c.dark: 85% white on dark, a fixed blue-grey on light.
            GlassConnect.Z, GlassConnect.Peek -> GlassZMark(if (c.dark) Color.White.copy(0.85f) else Color(0xFF9EACC8),
                Modifier.size(width = 44.dp, height = 40.dp))
            GlassConnect.Button, GlassConnect.Flat, GlassConnect.Glass -> Box(
                Modifier.padding(horizontal = 10.dp).fillMaxWidth().height(22.dp)
                    .clip(GlassShapes.capsule).background(c.tint),
            )
            GlassConnect.Switch -> Row(
                modifier = Modifier.padding(horizontal = 7.dp).fillMaxWidth().height(32.dp)
                    .clip(RoundedCornerShape(12.dp)).background(glassBit).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(14.dp).clip(CircleShape).background(c.green.copy(alpha = 0.85f)))
                // The weighted spacer pushes the capsule to the right end and keeps the dot at the
                // left.
                Spacer(Modifier.weight(1f))
                Box(Modifier.size(width = 24.dp, height = 14.dp).clip(GlassShapes.capsule).background(c.green))
            }
            GlassConnect.Slider -> Row(
                modifier = Modifier.padding(horizontal = 7.dp).fillMaxWidth().height(26.dp)
                    .clip(GlassShapes.capsule).background(glassBit).padding(horizontal = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shadow comes before clip, so it is drawn outside the circle rather than cut
                // away.
                Box(Modifier.size(20.dp).shadow(2.dp, CircleShape).clip(CircleShape).background(Color.White))
                Spacer(Modifier.width(7.dp))
                // weight(1f) gives the track whatever width remains after the 20 dp knob and 7 dp
                // gap, and end padding keeps it 8 dp from the edge.
                Box(Modifier.weight(1f).padding(end = 8.dp).height(4.dp)
                    .clip(GlassShapes.capsule).background(c.label3))
            }
        }
    }
}

// ── Design Preview ──────
private fun DrawScope.drawPreviewWallpaper(dark: Boolean) {
    drawGlassWallpaper(GlassWallpaper.Live, dark)
}

/**
 * The glass look rows that have no section of their own: material, connect control, the look
 * switches and the home switches.
 */
@Composable
fun GlassLookRows(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    val prefs = settings.glass
    GlassGroup { materialRow(prefs, onUpdate) }
    GlassFooter(stringResource(Res.string.glass_material_foot))
    GlassSectionHeader(stringResource(Res.string.glass_connect_control))
    GlassGroup { connectRow(prefs, onUpdate) }
    Spacer(Modifier.height(24.dp))
    GlassGroup { GlassLookSectionSwitches(settings, onUpdate, prefs) }
    GlassSectionHeader(stringResource(Res.string.glass_home_header))
    GlassGroup { GlassLookSectionHomeSwitches(prefs, onUpdate) }
}
