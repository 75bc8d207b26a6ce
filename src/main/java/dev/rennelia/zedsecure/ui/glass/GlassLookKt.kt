/*
 * Builds two settings rows for the glass look: one picks the material and one picks the control
 * kind. Each choice reads its selected state from the passed GlassPrefs. On click, it hands edit
 * both onUpdate and a copy-based lambda, so changes leave as transformations rather than in-place
 * mutation. Neither row holds state of its own; both redraw from whatever prefs the caller passes
 * next.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassConnect
import dev.rennelia.zedsecure.domain.model.GlassMaterial
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_clear
import dev.rennelia.zedsecure.shared.resources.glass_control_button
import dev.rennelia.zedsecure.shared.resources.glass_control_slider
import dev.rennelia.zedsecure.shared.resources.glass_control_switch
import dev.rennelia.zedsecure.shared.resources.glass_control_z
import dev.rennelia.zedsecure.shared.resources.glass_tinted
import org.jetbrains.compose.resources.stringResource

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
        // Choices appear in the declaration order of GlassConnect.entries. Because the when below
        // is used as a value, adding an entry requires a new label branch here.
        GlassConnect.entries.forEach { mode ->
            val label = when (mode) {
                GlassConnect.Z ->
                    stringResource(Res.string.glass_control_z)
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
