/*
 * The logs tab shows the core's own lines: after a connect with v2ray, the home's log button
 * opens the Logs tab and the panel holds v2ray's start-up output.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import kotlin.test.Test

class LogsTabTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = tearDownShell()

    @Test
    fun logsTabShowsTheCoreLines() = runComposeUiTest {
        // Logs on the bar, as a user who keeps it there.
        startShell(tmp.newFolder()) {
            it.copy(appDesign = AppDesign.Pixel, navTabs = NavTabs.encode(listOf(NavTab.Home, NavTab.Logs, NavTab.Settings)))
        }
        onNodeWithContentDescription("Connect").performClick()
        waitForState(ConnectionState.Connected)
        onNodeWithContentDescription("Logs").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTagExists("page:Logs") }
        // v2ray announces itself on start: "V2Ray 4.x ...".
        waitForText("V2Ray", substring = true)
    }

    private fun androidx.compose.ui.test.ComposeUiTest.onAllNodesWithTagExists(tag: String): Boolean =
        runCatching { onNodeWithTag(tag).assertExists() }.isSuccess
}
