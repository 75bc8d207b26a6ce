/*
 * The vault tab: seals chosen servers into password-locked .zsx files to hand on. "Create locked
 * file" opens the sheet: the profile list (LockedSheetItem rows toggling ids in one selected set)
 * and the seal form (password, file name, expiry, one file or one per server). Seal runs
 * VaultShareTask, which seals on a background dispatcher, passes the files to the platform's share
 * action and closes the sheet.
 */
package dev.rennelia.zedsecure.ui.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rennelia.zedsecure.crypto.ZsxSealRequest
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.settings.SettingsArts
import dev.rennelia.zedsecure.ui.settings.SettingsHeader
import kotlinx.coroutines.launch

/** Shortest password the form accepts. */
private const val MIN_PASSWORD = 6

/** Expiry choices of the form: label and days (null: never). */
private val EXPIRY = listOf("Never" to null, "1 day" to 1, "7 days" to 7, "30 days" to 30)

/** The vault page over [repository]'s servers. */
@Composable
fun VaultScreen(repository: ConfigRepository, contentPadding: PaddingValues, modifier: Modifier = Modifier) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // The list can change while the sheet is open. Ids of removed profiles stay in the selection,
    // but the filter for the seal button drops them.
    val profiles by repository.profiles.collectAsStateWithLifecycle()
    // Both are holders, not delegated vars, because they go to VaultShareTask, which writes them.
    val showCreate = remember { mutableStateOf(false) }
    val sealing = remember { mutableStateOf(false) }
    // One set of profile ids, shared by every LockedSheetItem row.
    val selected: MutableState<Set<String>> = remember { mutableStateOf(emptySet()) }
    // The form fields live at screen level, so Cancel hides them but keeps the password, name,
    // expiry, combine flag and selection for the next opening.
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var expiryDays by remember { mutableStateOf<Int?>(null) }
    var combine by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    Column(
        modifier.fillMaxSize().appVerticalScroll(scroll, contentPadding).padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        SettingsHeader(
            title = "Vault",
            subtitle = "Seal servers into password-locked .zsx files to hand on.",
            art = SettingsArts.vault,
            scroll = scroll,
        )
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // While the sheet is closed, the early return from the Column lambda skips the whole
            // card.
            if (!showCreate.value) {
                // The button is disabled with no servers, and the hint below explains why.
                Button(onClick = { showCreate.value = true }, enabled = profiles.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                    Text("Create locked file")
                }
                if (profiles.isEmpty()) Text("Add servers first.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Column
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Choose servers", style = MaterialTheme.typography.titleMedium)
                    // The height cap gives the lazy list bounded constraints inside the page's
                    // vertical scroll, which Compose requires of a nested lazy list. Past 320 dp
                    // the list scrolls on its own.
                    LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Rows are keyed by profile id, so the ids must be unique, because a lazy
                        // list rejects duplicate keys.
                        items(
                            count = profiles.size,
                            key = { profiles[it].id },
                            contentType = LockedSheetTypeLookup(LockedSheetDefaultKey, profiles),
                        ) { index -> LockedSheetItem(profiles, selected)(this, index) }
                    }
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        supportingText = { Text("At least $MIN_PASSWORD characters; the receiver needs it to open the file.") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("File name (optional)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Expires", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chip whose days equal expiryDays is marked; the null of "Never"
                        // matches the initial state.
                        EXPIRY.forEach { (label, days) ->
                            FilterChip(selected = expiryDays == days, onClick = { expiryDays = days }, label = { Text(label) })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("One file for all", Modifier.weight(1f))
                        Switch(checked = combine, onCheckedChange = { combine = it })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel is blocked while sealing, and it only hides the form.
                        TextButton(onClick = { showCreate.value = false }, enabled = !sealing.value) { Text("Cancel") }
                        Spacer(Modifier.weight(1f))
                        // Recomputed on each composition, in the repository's order rather than
                        // the order of selection.
                        val chosen = profiles.filter { it.id in selected.value }
                        // Enabled only with at least one chosen server, a password of six or more
                        // characters and no seal running. The password is used untrimmed; only the
                        // name is trimmed.
                        Button(
                            onClick = {
                                sealing.value = true
                                val form = ZsxSealRequest(
                                    password = password,
                                    name = name.trim(),
                                    expiresAt = expiryDays?.let { System.currentTimeMillis() + it * 86_400_000L },
                                )
                                scope.launch {
                                    // The chosen list, the form and the combine flag are captured
                                    // as they stood at the click, so later edits do not reach this
                                    // run.
                                    VaultShareTask(platform, repository, chosen, form, combine, sealing, showCreate).run()
                                }
                            },
                            enabled = chosen.isNotEmpty() && password.length >= MIN_PASSWORD && !sealing.value,
                        ) { Text(if (sealing.value) "Sealing…" else "Seal ${chosen.size}") }
                    }
                }
            }
        }
    }
}
