/*
 * Renders a settings section where the user picks an accent tint and a background wallpaper for
 * the glass look. The caller owns the settings. Each pick is sent through onUpdate as a function
 * from AppSettings to AppSettings. The new selection only shows once the caller passes updated
 * prefs back in. Tints are drawn as circular radio-style swatches in a wrapping row, and
 * wallpapers use a list row with labelled options.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.domain.model.GlassTint
import dev.rennelia.zedsecure.domain.model.GlassWallpaper
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_accent
import dev.rennelia.zedsecure.shared.resources.glass_background
import dev.rennelia.zedsecure.shared.resources.glass_section_footer
import dev.rennelia.zedsecure.shared.resources.glass_section_title
import org.jetbrains.compose.resources.stringResource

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
    val c = LocalGlass.current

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
