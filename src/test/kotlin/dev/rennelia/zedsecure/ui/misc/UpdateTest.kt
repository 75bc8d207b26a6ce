/*
 * The update page: the feed's newer version is shown and downloads with progress into the
 * platform's download folder; a failed install clears the progress and flags the failure.
 */
package dev.rennelia.zedsecure.ui.misc

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.core.CoreTestKit
import dev.rennelia.zedsecure.data.update.UpdateInfo
import dev.rennelia.zedsecure.ui.update.UpdateInstaller
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class UpdateTest {
    @Test
    fun anUpdateDownloadsWithProgress() {
        // startOutside launches the outside server, and use closes it when the block ends, even if
        // an assertion throws.
        CoreTestKit.startOutside().use { outside ->
            System.setProperty("zedsecure.updateFeed", "${outside.base}/update/latest.json")
            runComposeUiTest {
                val app = MiscApp()
                setContent { ZedSecureApp(app.store, app.repository, app.platform) }
                onNodeWithText("Settings").performClick()
                onNodeWithText("Update").performScrollTo().performClick()
                onNodeWithText("Check for updates").performClick()
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Version 1.1.0").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Download and install").performClick()
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Downloaded; the installer takes over.").fetchSemanticsNodes().isNotEmpty() }
                // MiscApp points the platform's download folder at dir/downloads, so the file must
                // land there; a length above zero shows bytes were written.
                assertTrue(File(app.dir, "downloads/zedsecure-1.1.0.jar").length() > 0)
            }
        }
    }

    @Test
    fun aFailedInstallClearsTheProgressAndFlagsIt() = runBlocking {
        // Progress starts at 0.5, so the later null check shows that install reset it.
        val progress = mutableStateOf<Float?>(0.5f)
        val failed = mutableStateOf(false)
        // Creating a temp file and deleting it leaves a unique path with nothing on it, used as
        // the download folder.
        val platform = KeepingPlatform(File.createTempFile("update", "").apply { delete() })
        // A feed entry with nowhere to download from cannot be installed.
        UpdateInstaller(platform, UpdateInfo("9.9.9", ""), progress, failed).install()
        assertNull(progress.value)
        assertEquals(true, failed.value)
    }
}
