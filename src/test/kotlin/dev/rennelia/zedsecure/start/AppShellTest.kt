/*
 * Starts the whole app shell on an empty temporary folder, then checks for the Home page tag and
 * for a Home label inside the tab bar tagged tabbar-bento.
 */
package dev.rennelia.zedsecure.start

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import kotlin.test.Test

/** The shell as main starts it opens on the Home tab, its label taken from the string resources. */
class AppShellTest {
    /**
     * A fresh temporary folder for each test, deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun opensOnHome() = runComposeUiTest {
        val dir = tmp.newFolder()
        // Settings and servers both live in the same empty folder.
        setContent { ZedSecureApp(SettingsStore(dir), ConfigRepository(dir), DesktopPlatform()) }
        onNodeWithTag("page:Home").assertExists()
        // useUnmergedTree lets the label's own text node be matched under the tab bar.
        onNode(hasAnyAncestor(hasTestTag("tabbar-bento")) and hasText("Home"), useUnmergedTree = true).assertExists()
    }
}
