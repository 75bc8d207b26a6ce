/*
 * Builds the Bento part of the Settings screen, along with a palette picker and a small board
 * preview drawn in Bento colours. BentoLookSection reads the current BentoPrefs from AppSettings
 * and turns each choice, switch or reset into an update through onUpdate, which takes a function
 * from old settings to new. PalettePicker shows one swatch per BentoPalette. Each swatch's colours
 * come from BentoPalettes.of, using the current dark flag and accent seed. BentoDesignPreview holds
 * no state and only draws shapes from Bento.colors.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.BentoConnect
import dev.rennelia.zedsecure.domain.model.BentoCorners
import dev.rennelia.zedsecure.domain.model.BentoDensity
import dev.rennelia.zedsecure.domain.model.BentoPalette
import dev.rennelia.zedsecure.domain.model.BentoPrefs
import dev.rennelia.zedsecure.domain.model.BentoTitle
import dev.rennelia.zedsecure.shared.resources.*
import dev.rennelia.zedsecure.ui.settings.SettingsActionRow
import dev.rennelia.zedsecure.ui.settings.SettingsChoiceRow
import dev.rennelia.zedsecure.ui.settings.SettingsGroup
import dev.rennelia.zedsecure.ui.settings.SettingsListRow
import dev.rennelia.zedsecure.ui.settings.SettingsSegment
import dev.rennelia.zedsecure.ui.settings.SettingsSwitchRow
import dev.rennelia.zedsecure.ui.theme.accentSeed
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The Bento Look section on Settings — palette swatches, corners,
 * type, density, motifs, playful touches, indexes, tiles, and the Home
 * screen's own toggles.
 */
@Composable
fun BentoLookSection(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    val k = settings.bento
    // Wraps a BentoPrefs change into the settings-level function that onUpdate expects. The change
    // is applied to it.bento, which is the bento prefs handed in at update time, not the captured
    // k. Two quick edits therefore each build on the latest value rather than on this
    // composition's snapshot.
    fun edit(change: (BentoPrefs) -> BentoPrefs) = onUpdate { it.copy(bento = change(it.bento)) }

    // Each row shows the current value from k, and its callback writes only its own field through
    // edit. All other Bento fields are kept by copy.
    SettingsGroup(stringResource(Res.string.bento_group_look)) {
        // Palette.
        PalettePicker(settings, k.palette) { p -> edit { it.copy(palette = p) } }
        // Corners.
        SettingsChoiceRow(
            title = stringResource(Res.string.bento_corners_title),
            subtitle = null,
            options = listOf(
                BentoCorners.Leaf to stringResource(Res.string.bento_corners_leaf),
                BentoCorners.Round to stringResource(Res.string.bento_corners_round),
                BentoCorners.Soft to stringResource(Res.string.bento_corners_soft),
            ),
            selected = k.corners,
        ) { c -> edit { it.copy(corners = c) } }
        // Type scale.
        SettingsChoiceRow(
            title = stringResource(Res.string.bento_title_title),
            subtitle = null,
            options = listOf(
                BentoTitle.Huge to stringResource(Res.string.bento_title_huge),
                BentoTitle.Large to stringResource(Res.string.bento_title_large),
                BentoTitle.Compact to stringResource(Res.string.bento_title_compact),
            ),
            selected = k.title,
        ) { t -> edit { it.copy(title = t) } }
        // Density.
        SettingsChoiceRow(
            title = stringResource(Res.string.bento_density_title),
            subtitle = null,
            options = listOf(
                BentoDensity.Comfortable to stringResource(Res.string.bento_density_comfortable),
                BentoDensity.Compact to stringResource(Res.string.bento_density_compact),
            ),
            selected = k.density,
        ) { d -> edit { it.copy(density = d) } }
        // Motifs.
        SettingsSwitchRow(stringResource(Res.string.bento_motifs), stringResource(Res.string.bento_motifs_sum), k.motifs) { v -> edit { it.copy(motifs = v) } }
        // Playful touch.
        SettingsSwitchRow(stringResource(Res.string.bento_playful), stringResource(Res.string.bento_playful_sum), k.playfulTouch) { v -> edit { it.copy(playfulTouch = v) } }
    }

    // Board options: two switches plus a tile reset. The reset replaces only the tiles field and
    // leaves every other Bento preference as it is.
    SettingsGroup(stringResource(Res.string.bento_group_board)) {
        SettingsSwitchRow(stringResource(Res.string.bento_indexes), stringResource(Res.string.bento_indexes_sum), k.indexes) { v -> edit { it.copy(indexes = v) } }
        SettingsSwitchRow(stringResource(Res.string.bento_live_tiles), stringResource(Res.string.bento_live_tiles_sum), k.liveTiles) { v -> edit { it.copy(liveTiles = v) } }
        // Tapping this row applies the change right away, with no confirmation step here.
        SettingsActionRow(stringResource(Res.string.bento_reset_tiles)) { edit { it.copy(tiles = "") } }
    }

    // Home screen controls. The connect style list comes first because it decides whether the Wave
    // switch below it appears.
    SettingsGroup(stringResource(Res.string.bento_group_home)) {
        // The connect control's style — and Wave, which only the slider offers.
        SettingsListRow(
            title = stringResource(Res.string.bento_connect_title),
            options = listOf(
                BentoConnect.Slide to stringResource(Res.string.bento_connect_slide),
                BentoConnect.Button to stringResource(Res.string.bento_connect_button),
                BentoConnect.Morph to stringResource(Res.string.bento_connect_morph),
                BentoConnect.Rail to stringResource(Res.string.bento_connect_rail),
                BentoConnect.Hold to stringResource(Res.string.bento_connect_hold),
                BentoConnect.Tile to stringResource(Res.string.bento_connect_tile),
            ),
            selected = k.connect,
        ) { v -> edit { it.copy(connect = v) } }
        // The Wave switch is shown only while the Slide style is picked. Choosing another style
        // hides the switch, but nothing here clears k.wave, so the stored value returns if Slide
        // is picked again.
        if (k.connect == BentoConnect.Slide) {
            SettingsSwitchRow(stringResource(Res.string.bento_wave), stringResource(Res.string.bento_wave_sum), k.wave) { v -> edit { it.copy(wave = v) } }
        }
        // These four Home toggles pass only a title and the named checked argument, with no
        // summary line.
        SettingsSwitchRow(stringResource(Res.string.bento_home_speed), checked = k.homeSpeed) { v -> edit { it.copy(homeSpeed = v) } }
        SettingsSwitchRow(stringResource(Res.string.bento_home_session), checked = k.homeSession) { v -> edit { it.copy(homeSession = v) } }
        SettingsSwitchRow(stringResource(Res.string.bento_home_quick), checked = k.homeQuick) { v -> edit { it.copy(homeQuick = v) } }
        SettingsSwitchRow(stringResource(Res.string.bento_home_chips), checked = k.homeChips) { v -> edit { it.copy(homeChips = v) } }
        // Resets every Look setting but keeps the tile layout.
        SettingsActionRow(stringResource(Res.string.bento_reset_look)) { edit { BentoPrefs(tiles = it.tiles) } }
    }
}

/**
 * Lays out a titled, horizontally scrolling strip of palette swatches. It has no state of its own.
 * The selected palette comes in from the caller, and a tap reports the tapped palette through
 * onSelect, so the highlight moves only after the caller stores the choice and recomposes.
 */
@Composable
fun PalettePicker(
    settings: AppSettings,
    selected: BentoPalette,
    onSelect: (BentoPalette) -> Unit,
) {
    // Swatches are built with the theme's current dark flag, so they preview each palette in the
    // same mode the app is showing.
    val dark = Bento.colors.dark
    // The seed comes from the accent colour setting and is passed to every swatch's colour build.
    // This lets the previews reflect the current accent choice.
    val seed = accentSeed(settings.accentColor)
    // The order of this list is the order shown in the strip. Each pair is a palette and its
    // localized label.
    val options = listOf(
        BentoPalette.Brand to stringResource(Res.string.bento_palette_brand),
        BentoPalette.Accent to stringResource(Res.string.bento_palette_accent),
        BentoPalette.Pastel to stringResource(Res.string.bento_palette_pastel),
        BentoPalette.Vivid to stringResource(Res.string.bento_palette_vivid),
        BentoPalette.Mono to stringResource(Res.string.bento_palette_mono),
        BentoPalette.Citrus to stringResource(Res.string.bento_palette_citrus),
        BentoPalette.Matcha to stringResource(Res.string.bento_palette_matcha),
        BentoPalette.Neon to stringResource(Res.string.bento_palette_neon),
        BentoPalette.Pistachio to stringResource(Res.string.bento_palette_pistachio),
        BentoPalette.Ocean to stringResource(Res.string.bento_palette_ocean),
        BentoPalette.Sunset to stringResource(Res.string.bento_palette_sunset),
        BentoPalette.Berry to stringResource(Res.string.bento_palette_berry),
    )
    SettingsSegment {
        // Vertical padding sits on the Column, while horizontal insets are set separately on the
        // title and on the row's content padding.
        Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp)) {
            Text(
                stringResource(Res.string.bento_palette_title),
                style = MaterialTheme.typography.bodyLargeEmphasized,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // Spacing between the title and the swatch strip.
            Spacer(Modifier.height(12.dp))
            // Twelve swatches at 92dp each, plus 8dp gaps, are wider than a phone screen, so a
            // lazy horizontal row lets them scroll. The 12dp content padding lets the first and
            // last swatch scroll clear of the edges.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                // Keyed by the enum constant name, which is unique per palette, so each swatch
                // keeps its identity if the list order changes. The pair is destructured into the
                // palette and its label.
                items(options, key = { it.first.name }) { (p, label) ->
                    PaletteSwatch(
                        label = label,
                        colors = BentoPalettes.of(p, dark, seed, false),
                        selected = p == selected,
                        onClick = { onSelect(p) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one 92dp tile: a mini board filled with the palette's colours, with a label below it.
 * Selection adds a border ring, a check badge and a bolder label.
 */
@Composable
internal fun PaletteSwatch(label: String, colors: BentoColors, selected: Boolean, onClick: () -> Unit) {
    // The same theme primary colour is used for the selection border and the check badge, so the
    // two always match.
    val ring = MaterialTheme.colorScheme.primary
    // Clip comes before border and clickable, so the ring and the press ripple both follow the
    // 20dp rounded shape. The selected semantics together with Role.RadioButton let accessibility
    // services read the strip as a set of single-choice options. Padding comes last, so the whole
    // tile, including its 6dp margin, is clickable.
    Column(
        modifier = Modifier
            .width(92.dp)
            .clip(RoundedCornerShape(20.dp))
            .then(if (selected) Modifier.border(2.dp, ring, RoundedCornerShape(20.dp)) else Modifier)
            .semantics { this.selected = selected }
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A tiny Bento board in this palette: the ground carrying the stage,
        // a lime accent and the feature colours.
        Box(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(colors.ground)
                .padding(5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Two rows of blocks inside the 64dp ground with its 5dp inset. A wide stage beside a
            // lime square sits on top, and three feature containers sit below.
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the stage take whatever width is left after the fixed 26dp
                    // lime square and the 3dp gap.
                    Box(Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(8.dp)).background(colors.stage))
                    Box(Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(colors.lime))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // The cyan, pink and blue container colours get equal thirds of the row, each
                    // 23dp tall.
                    listOf(colors.cyan.container, colors.pink.container, colors.blue.container).forEach { c ->
                        Box(Modifier.weight(1f).height(23.dp).clip(RoundedCornerShape(7.dp)).background(c))
                    }
                }
            }
            // The badge is declared after the board Column inside the same Box, so it draws on top
            // of it. It is placed in the top-end corner inside the 5dp padding.
            if (selected) {
                // A round check mark in the top corner of the selected swatch.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(ring),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description is given, because the selected state is already
                    // announced through the swatch's semantics.
                    Icon(
                        painterResource(Res.drawable.ic_check),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
        // The label has 80dp to fit in (92dp minus 6dp padding on each side), so it stays on one
        // line and ends in an ellipsis when too long. Bold weight and onSurface colour mark the
        // selected swatch.
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            ),
            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A miniature Bento board drawn in the current Bento colours. Pure shapes, no app state. */
@Composable
fun BentoDesignPreview() {
    // Reads the Bento colours currently in effect rather than taking a palette as a parameter, so
    // the preview changes whenever the active theme does.
    val c = Bento.colors
    Column(
        Modifier.fillMaxWidth().padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A slim header line.
        Box(Modifier.size(width = 44.dp, height = 9.dp).clip(RoundedCornerShape(4.dp)).background(c.ink.copy(alpha = 0.85f)))
        // The stage tile.
        Box(Modifier.fillMaxWidth().height(30.dp).clip(RoundedCornerShape(10.dp)).background(c.stage))
        // Two feature tiles in the palette's colours.
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // The two feature tiles split the row width evenly through equal weights, using the
            // blue and violet containers.
            Box(Modifier.weight(1f).height(24.dp).clip(RoundedCornerShape(8.dp)).background(c.blue.container))
            Box(Modifier.weight(1f).height(24.dp).clip(RoundedCornerShape(8.dp)).background(c.violet.container))
        }
        // Two flat tiles.
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Two plain surface tiles, equal width and 14dp tall.
            Box(Modifier.weight(1f).height(14.dp).clip(RoundedCornerShape(6.dp)).background(c.surface))
            Box(Modifier.weight(1f).height(14.dp).clip(RoundedCornerShape(6.dp)).background(c.surface))
        }
        // The lime accent band.
        Box(Modifier.fillMaxWidth().height(20.dp).clip(RoundedCornerShape(8.dp)).background(c.lime))
        // The dock, with a lime highlight at its start.
        Box(Modifier.align(Alignment.CenterHorizontally).size(width = 54.dp, height = 12.dp).clip(RoundedCornerShape(6.dp)).background(c.dock)) {
            // The highlight is a fixed 18 by 8dp pill, pinned to the start of the 54 by 12dp dock
            // with a 2dp inset.
            Box(Modifier.align(Alignment.CenterStart).padding(2.dp).size(width = 18.dp, height = 8.dp).clip(RoundedCornerShape(4.dp)).background(c.lime))
        }
    }
}
