/*
 * Starts the full shell over a fresh temporary folder and checks that each stored design shows its
 * own tab bar and that bar taps, sideways swipes and tab-list edits open the expected pages.
 * startShell returns the SettingsStore, and every test changes the shell only by updating that
 * store through switchTo or runOnIdle, then waits for the UI to settle. The tab helper finds a
 * bar's tabs by text or content description under the bar's test tag in the unmerged tree, and
 * pages are identified by "page:" tags.
 */
package dev.rennelia.zedsecure.ui.shell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * The shell as main starts it: switching the design in the settings store swaps the tab bar, and a
 * tab picked in each bar shows its page.
 */
class ShellTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The bar of each design and a default tab the test picks in it. */
    private val bars = listOf(
        Triple(AppDesign.Pixel, "tabbar-pixel", "Servers"),
        Triple(AppDesign.Bento, "tabbar-bento", "Vault"),
        Triple(AppDesign.Glass, "tabbar-glass", "Settings"),
    )

    /** Starts the shell over a fresh data folder, as main does, and returns its settings store. */
    private fun ComposeUiTest.startShell(): SettingsStore {
        // A new folder for each call, so every shell starts from an empty data directory.
        val dir = tmp.newFolder()
        val store = SettingsStore(dir)
        val repository = ConfigRepository(dir)
        setContent { ZedSecureApp(store, repository, DesktopPlatform()) }
        return store
    }

    private fun ComposeUiTest.switchTo(store: SettingsStore, design: AppDesign) {
        // The store is updated while the UI is idle, and waitForIdle lets the new design finish
        // composing before any check.
        runOnIdle { store.update { it.copy(appDesign = design) } }
        waitForIdle()
    }

    /**
     * Matches text or content description, so tabs that carry either one are found; the unmerged
     * tree exposes labels inside merged tab nodes.
     */
    private fun ComposeUiTest.tab(bar: String, label: String) =
        onAllNodes(hasAnyAncestor(hasTestTag(bar)) and (hasText(label) or hasContentDescription(label)), useUnmergedTree = true)

    /** The bar of [design] is shown with the default tabs, and no other design's bar. */
    private fun ComposeUiTest.assertBarOf(design: AppDesign) {
        // Exactly one bar may exist: the one for the design, with every other design's tag absent.
        bars.forEach { (d, tag, _) ->
            if (d == design) onNodeWithTag(tag).assertExists() else onNodeWithTag(tag).assertDoesNotExist()
        }
        val tag = bars.first { it.first == design }.second
        // These four labels are the default tab list every bar must show.
        listOf("Home", "Servers", "Vault", "Settings").forEach { label ->
            assertTrue(tab(tag, label).fetchSemanticsNodes().isNotEmpty(), "$design bar lacks the $label tab")
        }
    }

    @Test
    fun pixelDesignShowsTheMaterialBar() = runComposeUiTest {
        val store = startShell()
        switchTo(store, AppDesign.Pixel)
        assertBarOf(AppDesign.Pixel)
    }

    @Test
    fun bentoDesignShowsTheDock() = runComposeUiTest {
        val store = startShell()
        // Going through Glass first checks that the bar swaps when leaving another design, not
        // only on the first change.
        switchTo(store, AppDesign.Glass)
        switchTo(store, AppDesign.Bento)
        assertBarOf(AppDesign.Bento)
    }

    @Test
    fun glassDesignShowsTheGlassTabBar() = runComposeUiTest {
        val store = startShell()
        switchTo(store, AppDesign.Glass)
        assertBarOf(AppDesign.Glass)
        // A tap goes back to the tab the bar started on, too.
        listOf("Servers", "Home").forEach { label ->
            tab("tabbar-glass", label).onFirst().performClick()
            waitForIdle()
            onNodeWithTag("page:$label").assertExists()
        }
    }

    @Test
    fun pickingATabInEachBarShowsItsPage() = runComposeUiTest {
        val store = startShell()
        bars.forEach { (design, tag, label) ->
            switchTo(store, design)
            // onFirst is used because both a label and a description can match the same tab.
            tab(tag, label).onFirst().performClick()
            waitForIdle()
            onNodeWithTag("page:$label").assertExists()
        }
    }

    @Test
    fun aSidewaysSwipeOpensTheNeighbouringTabUnlessTurnedOff() = runComposeUiTest {
        val store = startShell()
        switchTo(store, AppDesign.Pixel)
        tab("tabbar-pixel", "Servers").onFirst().performClick()
        waitForIdle()
        // Against the reading direction opens the next tab in the bar, with it the previous one.
        onNodeWithTag("page:Servers").performTouchInput { swipe(center, center + Offset(-300f, 0f)) }
        waitForIdle()
        // The rightward swipe from Vault must come back to Servers.
        onNodeWithTag("page:Vault").performTouchInput { swipe(center, center + Offset(300f, 0f)) }
        waitForIdle()
        onNodeWithTag("page:Servers").assertExists()
        // With swipe navigation turned off, the same leftward swipe must leave Servers open.
        runOnIdle { store.update { it.copy(swipeNavigation = false) } }
        onNodeWithTag("page:Servers").performTouchInput { swipe(center, center + Offset(-300f, 0f)) }
        waitForIdle()
        onNodeWithTag("page:Servers").assertExists()
    }

    @Test
    fun removingTheOpenTabFromTheBarReturnsToTheFirstTab() = runComposeUiTest {
        val store = startShell()
        switchTo(store, AppDesign.Pixel)
        tab("tabbar-pixel", "Vault").onFirst().performClick()
        waitForIdle()
        onNodeWithTag("page:Vault").assertExists()
        // Stores a tab list without Vault while Vault is the open page.
        runOnIdle { store.update { it.copy(navTabs = NavTabs.encode(listOf(NavTab.Home, NavTab.Servers, NavTab.Settings))) } }
        waitForIdle()
        // The shell falls back to Home, the first tab of the new list.
        onNodeWithTag("page:Home").assertExists()
        assertTrue(tab("tabbar-pixel", "Vault").fetchSemanticsNodes().isEmpty())
    }
}
