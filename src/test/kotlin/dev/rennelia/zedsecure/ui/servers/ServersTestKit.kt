/*
 * What the servers tests share: a desktop platform whose clipboard and file picker the test
 * fills, the shell as main starts it on a fresh data folder, and the local stand-in server for the
 * outside endpoints (stubs/outside.py) serving a folder of subscription files.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import dev.rennelia.zedsecure.ui.platform.PickedFile
import java.io.File
import java.nio.file.Files

/**
 * A desktop platform with an in-memory clipboard, a file picker that returns [file] and a fixed
 * system DNS list.
 */
class TestPlatform : DesktopPlatform() {
    var clipboard: String? = null
    var file: PickedFile? = null
    override fun systemDnsServers(): List<String> = listOf("127.0.0.1:5353")
    override fun readClipboard(): String? = clipboard
    override fun copyToClipboard(text: String) { clipboard = text }
    override suspend fun pickFileBytes(): PickedFile? = file
}

/** The app on a fresh data folder; returns its repository after opening the Servers tab. */
fun ComposeUiTest.startOnServers(platform: TestPlatform, tab: String = "Servers"): ConfigRepository {
    val dir = Files.createTempDirectory("zs-servers").toFile()
    val store = SettingsStore(dir)
    // The Subscriptions tab joins the bar (it is not among the default tabs).
    store.update { it.copy(navTabs = NavTabs.encode(listOf(NavTab.Home, NavTab.Servers, NavTab.Subscriptions, NavTab.Settings))) }
    val repository = ConfigRepository(dir)
    setContent { ZedSecureApp(store, repository, platform) }
    openTab(tab)
    return repository
}

/** Picks the tab labelled [label] in the bar (a dock may show only its icon). */
fun ComposeUiTest.openTab(label: String) {
    val bar = hasAnyAncestor(hasTestTag("tabbar-bento") or hasTestTag("tabbar-glass") or hasTestTag("tabbar-pixel"))
    onAllNodes(bar and (hasText(label) or hasContentDescription(label)), useUnmergedTree = true).onFirst().performClick()
    waitForIdle()
}

/** Opens the screen's ⋮ menu (the first "Actions" button) and picks [item]. */
fun ComposeUiTest.menu(item: String) {
    onAllNodesWithContentDescription("Actions").onFirst().performClick()
    onAllNodesWithText(item).onFirst().performClick()
    waitForIdle()
}

/** Types [value] into the text field labelled [label]. */
fun ComposeUiTest.type(label: String, value: String) {
    onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(value)
}

/** Waits (up to [ms]) until a node shows [text]. */
fun ComposeUiTest.waitForText(text: String, ms: Long = 15_000) =
    waitUntil(timeoutMillis = ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the first clickable node showing exactly [text]. */
fun ComposeUiTest.click(text: String) = onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

/** The row menu ("Actions") of the row at [row] (0 = first server). */
fun ComposeUiTest.rowMenu(row: Int, item: String) {
    onAllNodes(hasContentDescription("Actions"))[row + 1].performClick()
    onAllNodesWithText(item).onFirst().performClick()
    waitForIdle()
}

/** stubs/outside.py on a free port, serving the files of [subs]; closes with the test. */
class OutsideStub(subs: File) : AutoCloseable {
    private val process = ProcessBuilder("python3", File("stubs/outside.py").absolutePath, "--port", "0", "--dns-port", "0", "--subs", subs.path)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        .also { Runtime.getRuntime().addShutdownHook(Thread(it::destroy)) }
    /** The HTTP port, from the stub's first line `{"http":P,"dns":D}`. */
    val port: Int = process.inputStream.bufferedReader().readLine()
        .let { Regex("\"http\"\\s*:\\s*(\\d+)").find(it)!!.groupValues[1].toInt() }
    override fun close() { process.destroy() }
}
