/*
 * The update page: checks the release feed (UpdateFeed, the "updateFeed" setting) for the newest
 * UpdateInfo, shows its version and notes next to the running version, and installs it through
 * UpdateInstaller, which downloads with Platform.installUpdate while a bar shows the progress.
 */
package dev.rennelia.zedsecure.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.update.UpdateFeed
import dev.rennelia.zedsecure.data.update.UpdateInfo
import dev.rennelia.zedsecure.platform.AppInfo
import dev.rennelia.zedsecure.ui.components.PageBackButton
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import kotlinx.coroutines.launch

/** Checks for, shows and installs an update. */
@Composable
fun UpdatePage(contentPadding: PaddingValues, modifier: Modifier = Modifier) {
    // The platform is read here because UpdateInstaller needs it for the download.
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Null until a check finishes. Plain remember, so the result is lost when the page leaves
    // composition.
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    var checking by remember { mutableStateOf(false) }
    var checkFailed by remember { mutableStateOf(false) }
    // Kept as holder objects, not delegated vars, so they can be passed to UpdateInstaller, which
    // writes them. A null progress hides the bar.
    val progress = remember { mutableStateOf<Float?>(null) }
    val failed = remember { mutableStateOf(false) }
    var installing by remember { mutableStateOf(false) }

    Column(
        modifier.fillMaxSize().appVerticalScroll(rememberScrollState(), contentPadding).padding(contentPadding).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageBackButton()
        Text("Update", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Installed version ${AppInfo.versionName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The check is blocked while another check or an install is under way.
        OutlinedButton(
            onClick = {
                checking = true
                checkFailed = false
                scope.launch {
                    // A null result marks the check as failed and also clears any earlier result,
                    // which hides its version block.
                    val fetched = UpdateFeed.latest()
                    info = fetched
                    checkFailed = fetched == null
                    checking = false
                }
            },
            enabled = !checking && !installing,
        ) { Text(if (checking) "Checking…" else "Check for updates") }
        if (checkFailed) Text("The update check failed.", color = MaterialTheme.colorScheme.error)

        // When newer() is false, meaning the feed's version is not above the installed one, only
        // the up-to-date line appears.
        info?.let { update ->
            if (!UpdateFeed.newer(update.versionName, AppInfo.versionName)) {
                Text("You have the latest version.")
            } else {
                Text("Version ${update.versionName}", style = MaterialTheme.typography.titleMedium)
                if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes)
                // Failed is cleared and progress set to 0 before launching, so the bar appears at
                // once at 0% and any earlier failure message goes away.
                Button(
                    onClick = {
                        installing = true
                        failed.value = false
                        progress.value = 0f
                        scope.launch {
                            // The page waits here for install() to return before clearing the
                            // installing flag.
                            UpdateInstaller(platform, update, progress, failed).install()
                            installing = false
                        }
                    },
                    enabled = !installing,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Download and install") }
                progress.value?.let { p ->
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                    // The hand-over text needs both a full bar and a finished install. A value of
                    // 0.42 reads "Downloading… 42%", and 1.0 while still installing reads
                    // "Downloading… 100%".
                    Text(if (p >= 1f && !installing) "Downloaded; the installer takes over." else "Downloading… ${(p * 100).toInt()}%")
                }
                // Set by UpdateInstaller through the shared holder.
                if (failed.value) Text("The update could not be installed.", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
