/*
 * The speed tab through the shell: with the tunnel up, a test started there runs through the local
 * port against the outside stand-in and ends with its results and grades shown, within the
 * save-data cap.
 */
package dev.rennelia.zedsecure.ui.misc

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.core.CoreTestKit
import dev.rennelia.zedsecure.domain.model.NavTab
import kotlin.test.assertTrue
import org.junit.ClassRule
import org.junit.Test

class SpeedTabTest {
    @Test
    fun aTestThroughThePortReachesItsResults() = runComposeUiTest {
        val app = MiscApp(NavTab.SpeedTest)
        setContent { ZedSecureApp(app.store, app.repository, app.platform) }
        onNodeWithText("Speed").performClick()
        onNodeWithText("Start test").performScrollTo().performClick()
        // Done: the action offers a new run and the grades are drawn.
        waitUntil(timeoutMillis = 90_000) { onAllNodesWithText("Test again").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Streaming").assertExists()
        onNodeWithText("127.0.0.1", substring = true).assertExists()
        // Save data (on by default) caps the run at 150 MB.
        val used = onNodeWithText("MB used", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString().substringBefore(" MB").toDouble()
        assertTrue(used in 1.0..150.0, "$used MB")
    }

    companion object {
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns(tunnel = true)
    }
}
