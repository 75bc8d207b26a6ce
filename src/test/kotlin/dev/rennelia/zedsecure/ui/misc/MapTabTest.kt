/*
 * The map tab through the shell: the lookup made without a VPN is kept as the origin, and after
 * connecting the map shows that saved origin and the exit the lookup through the tunnel finds; the
 * IP details page opened from the map shows the outside stand-in's answer for the exit address.
 */
package dev.rennelia.zedsecure.ui.misc

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.core.CoreTestKit
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.NavTab
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.ClassRule
import org.junit.Test

class MapTabTest {
    @Test
    fun theMapShowsOriginAndExitAfterConnecting() = runComposeUiTest {
        val app = MiscApp(NavTab.Map) { it.copy(appDesign = AppDesign.Bento) }
        setContent { ZedSecureApp(app.store, app.repository, app.platform) }
        onNodeWithText("Map").performClick()
        // Without a VPN the lookup is the origin, and it is saved.
        waitUntil(timeoutMillis = 20_000) { app.store.settings.value.mapOriginCode == "DE" }
        assertEquals("Frankfurt am Main, Germany", app.store.settings.value.mapOriginLabel)

        val tunnel = CoreTestKit.connectTunnel()
        try {
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("You (saved)").fetchSemanticsNodes().isNotEmpty() }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Frankfurt am Main, Germany").fetchSemanticsNodes().size >= 2 }
            onNodeWithText("Exit").assertExists()

            // The details row opens the IP details page with the stand-in's facts for 127.0.0.1.
            onNodeWithText("IP details").performScrollTo().performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Loopback Hosting").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Via tunnel").assertExists()
            onNodeWithText("AS64500 · loopback.example", substring = true).assertExists()
            assertTrue(onAllNodesWithText("127.0.0.1", substring = true).fetchSemanticsNodes().isNotEmpty())
        } finally {
            tunnel.close()
        }
    }

    companion object {
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns()
    }
}
