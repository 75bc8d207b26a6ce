/*
 * Drives the Settings hub of the full shell in Compose UI tests, each over a settings store and
 * config repository in a fresh temporary directory, with the file dialogs replaced by a single
 * backup file. Most tests call openSettings, which stores the Pixel design before setContent,
 * clicks the Settings tab and then opens one hub entry by its text. The tests act on that page and
 * read the outcome back from SettingsStore, from the JSON XrayJsonBuilder makes, or from the node
 * tree. The scanner test also runs a loopback UDP responder on a background thread and an external
 * python3 script, and the last two tests compose one widget directly, without the shell.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.domain.config.ConfigParser
import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.config.XrayJsonBuilder
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.domain.model.RoutingMode
import dev.rennelia.zedsecure.domain.model.RulesetItem
import dev.rennelia.zedsecure.scan.ProcessScanBackend
import dev.rennelia.zedsecure.ui.glass.GlassSwitch
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import dev.rennelia.zedsecure.ui.platform.PickedFile
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The Settings tab through the shell: appearance, the nav bar editor, routing rules, backup and the
 * DNS scanner, each as main starts it but on a temporary data directory.
 */
class SettingsScreenTest {
    /**
     * Each instance of the class makes its own directory, so settings and configs written by one
     * test are not seen through this field by another.
     */
    private val dir: File = Files.createTempDirectory("zed-settings").toFile()
    /**
     * saveFile writes this file and pickFileBytes reads it back, so a restore returns whatever the
     * last save wrote.
     */
    private val backup = File(dir, "backup.json")

    /** The OS file dialogs stand in as one file in the data directory. */
    private inner class FilePlatform(scanner: ProcessScanBackend? = null) : DesktopPlatform(dnsScanner = scanner) {
        // The save always reports success and ignores the name and MIME type, so the save flow
        // never sees a refused dialog.
        override suspend fun saveFile(name: String, mime: String, bytes: ByteArray): Boolean {
            backup.writeBytes(bytes)
            return true
        }
        // Reads the file at the moment of the pick, so a restore works only after a save has
        // written it.
        override suspend fun pickFileBytes(): PickedFile? = PickedFile(backup.name, backup.readBytes())
    }

    /**
     * The store and the repository share one directory, and the backup test expects a restore to
     * reach both with nothing in the repository.
     */
    private val store = SettingsStore(dir)
    private val repository = ConfigRepository(dir)

    /** Scrolls to the node and sends its click action (a pointer click could land on the tab bar drawn over the page's end). */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Starts the shell in the Pixel design (its bar labels every tab) and opens [entry] of the hub. */
    private fun ComposeUiTest.openSettings(entry: String, platform: FilePlatform = FilePlatform()) {
        // Written before setContent so the shell composes with the Pixel bar from the start and
        // the "Settings" label can be found by its text.
        store.update { it.copy(appDesign = AppDesign.Pixel) }
        setContent { ZedSecureApp(store, repository, platform) }
        // onFirst is used because the text "Settings" can match more than one node.
        onAllNodesWithText("Settings").onFirst().performClick()
        // The click-action matcher skips nodes that show the same text but cannot be clicked.
        onNode(hasText(entry) and hasClickAction()).tap()
        waitForIdle()
    }

    /**
     * Picks the second design card and checks that the store, the bar and the open page all
     * follow.
     */
    @Test
    fun designPickedInAppearanceChangesTheTabBar() = runComposeUiTest {
        openSettings("Appearance")
        onNodeWithTag("tabbar-pixel").assertExists()
        // The design cards are the page's first selectable tiles: Glass, Bento, Pixel, Classic.
        onAllNodes(isSelectable())[1].performClick()
        waitForIdle()
        // Index 1 in the Glass, Bento, Pixel, Classic card order is Bento.
        assertEquals(AppDesign.Bento, store.settings.value.appDesign)
        onNodeWithTag("tabbar-bento").assertExists()
        // The Appearance page stays open in the new design: the hub's entries are not back.
        assertTrue(onAllNodesWithText("Navigation bar").fetchSemanticsNodes().isEmpty())
        // The old Pixel bar must be gone as well, so exactly one bar is shown.
        assertTrue(onAllNodesWithTag("tabbar-pixel").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun navBarEditorAddsAndRemovesATab() = runComposeUiTest {
        openSettings("Navigation bar")
        // The tab list before the edit, used both to build the expected list and to check the
        // removal.
        val before = NavTabs.parse(store.settings.value.navTabs)
        assertFalse(NavTab.Map in before)
        onNode(hasText("Map") and hasClickAction()).tap()
        waitForIdle()
        // The new tab goes in before the last entry, so Settings stays at the end; for example
        // Home, Servers, Vault, Settings becomes Home, Servers, Vault, Map, Settings.
        assertEquals(before.dropLast(1) + NavTab.Map + NavTab.Settings, NavTabs.parse(store.settings.value.navTabs))
        onNodeWithContentDescription("Remove Map").tap()
        waitForIdle()
        // Removing Map must restore exactly the earlier list, order included.
        assertEquals(before, NavTabs.parse(store.settings.value.navTabs))
    }

    @Test
    fun disabledAndReorderedRulesReachTheCoreConfig() = runComposeUiTest {
        // Three rules stored in the order a, b, c, so the reordering below can be traced by index.
        store.update {
            it.copy(rulesets = listOf(
                RulesetItem(id = "a", name = "Ads", domain = listOf("domain:ads.example"), outboundTag = "block"),
                RulesetItem(id = "b", name = "Work", domain = listOf("domain:work.example"), outboundTag = "direct"),
                RulesetItem(id = "c", name = "Lan", ip = listOf("10.0.0.0/8"), outboundTag = "direct"),
            ))
        }
        openSettings("Routing")
        onNodeWithTag("rule-b").tap()
        // Flips the enabled switch in rule b's editor, and the last check expects Work to be
        // missing from the config.
        onNodeWithTag("rule-enabled").performClick()
        onNodeWithText("Done").performClick()
        // Two steps earlier puts the last rule first.
        repeat(2) { onAllNodesWithContentDescription("Move earlier")[2 - it].performClick(); waitForIdle() }
        // A local socks link only feeds the builder; parse returns a nullable value, hence the
        // non-null assertion.
        val server = ConfigParser.parse("socks://127.0.0.1:1080#local")!!
        val json = XrayJsonBuilder.build(server, store.settings.value, geo = null)
        // The range check needs the CIDR to be present (indexOf is not -1) and to come before the
        // Ads domain, so a missing rule also fails.
        assertTrue(json.indexOf("10.0.0.0/8") in 0 until json.indexOf("ads.example"))
        assertFalse("work.example" in json)
    }

    @Test
    fun modeRulesUnlockMoveAndDeleteAsTheRowsShow() = runComposeUiTest {
        store.update {
            it.copy(routingMode = RoutingMode.BypassLan, rulesets = listOf(
                RulesetItem(id = "w", name = "Work", domain = listOf("domain:work.example"), outboundTag = "direct"),
            ))
        }
        openSettings("Routing")
        // Work moves above the new LAN rule, and the page and the stored order agree.
        onAllNodesWithContentDescription("Move earlier")[1].performClick()
        waitForIdle()
        // After the second row moves up, the effective order, the mode's LAN rule included, must
        // put w first.
        assertEquals(listOf("w", RoutingMigration.ID_LAN), RoutingMigration.effectiveRulesets(store.settings.value).map { it.id })
        // The rows' vertical positions must show the same order the store holds.
        assertTrue(onNodeWithTag("rule-w").fetchSemanticsNode().boundsInRoot.top < onNodeWithTag("rule-${RoutingMigration.ID_LAN}").fetchSemanticsNode().boundsInRoot.top)
        onNodeWithTag("rule-${RoutingMigration.ID_LAN}").tap()
        // The first tap on the mode rule shows the Unlock prompt, and only a second tap opens its
        // editor.
        onNodeWithText("Unlock").performClick()
        onNodeWithTag("rule-${RoutingMigration.ID_LAN}").tap()
        onNodeWithTag("rule-enabled").performClick()
        onNodeWithText("Done").performClick()
        // The LAN rule is last after the move, so last() is the rule just disabled.
        assertFalse(RoutingMigration.effectiveRulesets(store.settings.value).last().enabled)
        // Deleting the unlocked LAN rule turns its mode off, so it stays gone from the page and the core.
        onAllNodesWithContentDescription("Delete")[1].performClick()
        onNodeWithText("Delete").performClick()
        waitForIdle()
        assertEquals(RoutingMode.Global, store.settings.value.routingMode)
        onNodeWithTag("rule-${RoutingMigration.ID_LAN}").assertDoesNotExist()
        val json = XrayJsonBuilder.build(ConfigParser.parse("socks://127.0.0.1:1080#local")!!, store.settings.value, geo = null)
        // With the mode off, the core config must no longer carry the private-address rule.
        assertFalse("geoip:private" in json)
    }

    @Test
    fun backupRestoresTheSavedSettings() = runComposeUiTest {
        // Opening this entry starts the save itself, and since saveFile is a suspend call the test
        // waits for the file to have content.
        openSettings("Save a backup file")
        waitUntil(timeoutMillis = 5_000) { backup.length() > 0 }
        // Taken after the save, so it equals what the file holds.
        val saved = store.settings.value
        // Two fields change so that a restore makes a visible difference to the whole settings
        // value.
        store.update { it.copy(accentColor = saved.accentColor + 3, swipeNavigation = !saved.swipeNavigation) }
        onNode(hasText("Restore a backup") and hasClickAction()).tap()
        // Compares the whole settings value, so every field must come back from the file.
        waitUntil(timeoutMillis = 5_000) { store.settings.value == saved }
        // The fresh repository holds nothing, so the counts are zero.
        onNodeWithText("Restored 0 servers and 0 subscriptions").assertExists()
    }

    @Test
    fun scanFindsTheLoopbackResolver() = runComposeUiTest {
        // Port 0 lets the system pick a free port on the loopback address, which the form's Port
        // field gets below.
        val resolver = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // A resolver stand-in: answers every query with NOERROR and one TXT record.
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (!resolver.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                // Closing the socket makes receive throw; runCatching turns that into null and the
                // loop ends.
                runCatching { resolver.receive(p) }.getOrNull() ?: break
                // Trims the shared buffer to this datagram's length, so bytes left from an
                // earlier, longer query are not sent back.
                val q = p.data.copyOf(p.length)
                val answer = byteArrayOf(0xC0.toByte(), 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, 3, 2, 'o'.code.toByte(), 'k'.code.toByte())
                // The reply starts as a copy of the query, so it carries the query's own bytes,
                // and the answer bytes are appended after them.
                val reply = q.copyOf() + answer
                reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte(); reply[7] = 1
                resolver.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }
        try {
            // The scanner runs python3 on a script path resolved against the working directory of
            // the test run.
            openSettings("DNS scanner", FilePlatform(ProcessScanBackend(listOf("python3", File("stubs/zedscan.py").absolutePath))))
            onNodeWithText("Ranges").performClick()
            onNodeWithTag("scan-ranges").performTextInput("127.0.0.1")
            onNodeWithText("Port").performTextReplacement(resolver.localPort.toString())
            onNodeWithTag("scan-start").tap()
            // Waits up to 20 seconds for a result row in host:port form.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("127.0.0.1:${resolver.localPort}").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Closing in finally also ends the responder thread's loop, even when the wait times
            // out.
            resolver.close()
        }
    }

    @Test
    fun emptyTargetListIsRefused() = runComposeUiTest {
        // The default FilePlatform passes no scanner backend.
        openSettings("DNS scanner")
        onNodeWithText("Ranges").performClick()
        onNodeWithTag("scan-start").tap()
        // Starting with no targets entered must show this message instead of a scan.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Add at least one resolver to scan.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun scannerWithoutARepositoryStillStarts() = runComposeUiTest {
        // DnsScannerPage is composed on its own with repository = null, without the shell.
        setContent { DnsScannerPage(PaddingValues(), Modifier, repository = null) }
        onNodeWithText("Ranges").performClick()
        onNodeWithTag("scan-start").performClick()
        // The empty list is refused, and the form is usable again.
        waitUntil(timeoutMillis = 5_000) { runCatching { onNodeWithTag("scan-start").assertIsEnabled() }.isSuccess }
    }

    @Test
    fun glassSwitchShowsItsKnobRightToLeft() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                GlassSwitch(checked = true, onCheckedChange = {}, modifier = Modifier.testTag("switch"))
            }
        }
        // Checked, the knob rests at the track's left end under right-to-left.
        val image = onNodeWithTag("switch").captureToImage().toPixelMap()
        // A sixth of the width at mid-height lies in the left part of the switch, and the pixel
        // must be exactly white there.
        assertEquals(Color.White, image[image.width / 6, image.height / 2])
    }
}
