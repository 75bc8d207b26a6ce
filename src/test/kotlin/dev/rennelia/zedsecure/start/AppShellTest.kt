package dev.rennelia.zedsecure.start

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import kotlin.test.Test
import kotlin.test.assertEquals

/** The shell as main starts it shows the tab labels from the string resources and switches pages. */
class AppShellTest {
    @Test
    fun tabsShowLabelsAndSwitchPages() = runComposeUiTest {
        setContent { ZedSecureApp() }
        onNodeWithText("Servers").assertExists()
        onNodeWithText("Settings").assertExists()
        // The home page and its tab both carry the label; another tab's page is not shown yet.
        assertEquals(2, onAllNodesWithText("Home").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithText("Map").fetchSemanticsNodes().size)
        onNodeWithText("Map").performClick()
        assertEquals(2, onAllNodesWithText("Map").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithText("Home").fetchSemanticsNodes().size)
    }
}
