/*
 * What the home tests share: the shell started as main starts it (settings store and repository on
 * a temporary data dir, the desktop platform; the shell starts Koin with the app and home modules), one server in
 * the repository, and v2ray as the core. Every outside address points at a closed port on
 * 127.0.0.1, so the network-facts lookups fail fast and reach nothing.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.core.LogBus
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import java.io.File
import java.nio.file.Files
import org.koin.core.context.stopKoin

/** The v2ray command line the tests run the core with. */
const val V2RAY = "v2ray -config {config}"

/** A vless server on a closed local port: v2ray starts with it and opens the local SOCKS port. */
const val SERVER_LINK = "vless://a3482e88-686a-4a58-8126-99c9df64b7bf@127.0.0.1:9?encryption=none&type=tcp#Test%20server"

/** A started shell: its store and repository. */
class HomeShell(val store: SettingsStore, val repository: ConfigRepository)

/** Points the data dir, the core command and every lookup at this machine. Call once per JVM. */
fun pointAtThisMachine() {
    if (System.getProperty("zedsecure.dataDir") == null) {
        System.setProperty("zedsecure.dataDir", Files.createTempDirectory("zed-home").toString())
    }
    System.setProperty("zedsecure.xrayCommand", V2RAY)
    for (key in listOf("ipInfo", "pingUrl", "ipwho", "ipapi", "ipify", "doh", "rdap", "dnsProbe")) {
        System.setProperty("zedsecure.$key", "http://127.0.0.1:9/")
    }
}

/**
 * Starts the shell on [dir] with one server in the repository (selected) and [settings] applied,
 * the way main does.
 */
fun ComposeUiTest.startShell(dir: File, settings: (AppSettings) -> AppSettings): HomeShell {
    pointAtThisMachine()
    idleVpn()
    val store = SettingsStore(dir)
    val repository = ConfigRepository(dir)
    val profile = requireNotNull(repository.addLink(SERVER_LINK)) { "the test server link was refused" }
    repository.setActive(profile.id)
    store.update(settings)
    // The shell starts Koin itself (KoinApplication); a leftover global one from an earlier test goes.
    stopKoin()
    setContent { ZedSecureApp(store, repository, DesktopPlatform()) }
    return HomeShell(store, repository)
}

/** [AppSettings] with [design]. */
fun design(design: AppDesign): (AppSettings) -> AppSettings = { it.copy(appDesign = design) }

/** Waits until some node shows [text] (a substring when [substring]). */
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
    waitUntil(timeoutMillis = timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits until some node shows the session timer past its first second (0:01 .. 0:09, or 00:01 ..). */
fun ComposeUiTest.waitForElapsed(timeoutMs: Long = 20_000) {
    val timer = Regex("(^|[^0-9])0?0:0[1-9]")
    val shows = SemanticsMatcher("shows the session timer") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { timer.containsMatchIn(it.text) } == true
    }
    waitUntil(timeoutMillis = timeoutMs) { onAllNodes(shows, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Nodes whose click action carries [label] (the accessibility click of the Bento connect bar). */
fun hasClickLabel(label: String) = SemanticsMatcher("click label $label") {
    it.config.getOrNull(SemanticsActions.OnClick)?.label == label
}

/** Waits until some node is described as [description]. */
fun ComposeUiTest.waitForDescription(description: String, timeoutMs: Long = 20_000) {
    waitUntil(timeoutMillis = timeoutMs) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits until the tunnel reaches [state]. */
fun ComposeUiTest.waitForState(state: ConnectionState, timeoutMs: Long = 20_000) {
    try {
        waitUntil(timeoutMillis = timeoutMs) { VpnManager.status.value.state == state }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no $state: ${VpnManager.status.value}; log: ${LogBus.entries.value.takeLast(8).map { it.text }}", e)
    }
}

/** Stops the tunnel and Koin after a test. */
fun tearDownShell() {
    idleVpn()
    stopKoin()
}

/** Disconnects and waits for Idle, so no state of an earlier test (an Error, say) changes what the home offers. */
private fun idleVpn() {
    VpnManager.disconnect()
    val end = System.currentTimeMillis() + 10_000
    while (VpnManager.status.value.state != ConnectionState.Idle && System.currentTimeMillis() < end) Thread.sleep(50)
}
