/*
 * Shows a dialog in which the user ticks country codes to exclude, then hands the ticked codes
 * back to the caller. The list merges the available and already-selected codes, removes duplicates
 * and sorts them by countryName. A local set of picks starts from the selected codes and changes
 * as rows are toggled. Done reports the picks in list order; Cancel or dismissing the dialog drops
 * every change.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.auto_excluded_empty
import dev.rennelia.zedsecure.ui.components.FlagBadge
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.servers.countryName

/**
 * Region-blocking picker: a scrollable multi-select list, each row a flag badge, the country name and
 * a checkbox.
 */
@Composable
fun ExcludedCountriesDialog(
    available: List<String>,
    selected: List<String>,
    onDone: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Offer both the live catalog countries and anything already blocked (so the user can always see / un-check it).
    val codes = remember(available, selected) {
        (available + selected).distinct().sortedWith(compareBy { it.countryName() })
    }
    // Keyed on selected, so a new selected list from the caller throws away picks made so far. As
    // a Set, it ignores duplicates in selected.
    var picked by remember(selected) { mutableStateOf(selected.toSet()) }
    // Done filters codes by picked, so the result follows display order rather than click order.
    // Example: with codes [A, B, C], ticking C and then A returns [A, C]. Only Done passes the
    // picks on.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDone(codes.filter { it in picked }) }) { Text("Done") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Excluded countries") },
        text = {
            if (codes.isEmpty()) {
                // Reached only when both lists are empty, because codes includes every selected
                // code.
                Text(stringResource(Res.string.auto_excluded_empty), style = MaterialTheme.typography.bodyMedium)
            } else {
                // Height is capped so that a long list scrolls inside the dialog instead of
                // growing it.
                Column(Modifier.heightIn(max = 420.dp).appVerticalScroll(rememberScrollState())) {
                    codes.forEach { code ->
                        val isPicked = code in picked
                        // The whole row is the click target. Clipping before toggleable keeps the
                        // ripple inside the rounded corners, and padding after it keeps the
                        // padding clickable.
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .toggleable(
                                    value = isPicked,
                                    role = Role.Checkbox,
                                    onValueChange = { c -> picked = if (c) picked + code else picked - code },
                                )
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            FlagBadge(code, size = 24.dp)
                            // weight(1f) takes the free width and pushes the checkbox to the end
                            // of the row.
                            Text(code.countryName(), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                            // A null onCheckedChange leaves the checkbox for display only, so a
                            // click toggles just once, through the row.
                            Checkbox(checked = isPicked, onCheckedChange = null)
                        }
                    }
                }
            }
        },
    )
}
