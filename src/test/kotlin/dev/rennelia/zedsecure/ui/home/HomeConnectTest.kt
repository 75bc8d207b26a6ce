/*
 * Connect and disconnect from each design's home with v2ray as the core: the shell starts as main
 * starts it with one server in the repository, the design's connect control is pressed, the home
 * shows Connected and the session timer, and the same control disconnects again.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.ConnectionState
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import kotlin.test.Test

class HomeConnectTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = tearDownShell()

    @Test
    fun pixelDoorConnectsAndDisconnects() = runComposeUiTest {
        startShell(tmp.newFolder(), design(AppDesign.Pixel))
        onNodeWithContentDescription("Connect").performClick()
        waitForState(ConnectionState.Connected)
        waitForText("Connected")
        waitForElapsed()
        onNodeWithContentDescription("Disconnect").performClick()
        waitForState(ConnectionState.Idle)
        waitForText("Not connected")
    }

    @Test
    fun glassZConnectsAndDisconnects() = runComposeUiTest {
        startShell(tmp.newFolder(), design(AppDesign.Glass))
        onNodeWithContentDescription("Connect").performClick()
        waitForState(ConnectionState.Connected)
        // The Z turns into the disconnect control and its caption into the timer.
        waitForDescription("Disconnect")
        waitForElapsed()
        onNodeWithContentDescription("Disconnect").performClick()
        waitForState(ConnectionState.Idle)
    }

    @Test
    fun bentoSlideConnectsAndDisconnects() = runComposeUiTest {
        startShell(tmp.newFolder(), design(AppDesign.Bento))
        // The slide bar's accessibility click toggles it without the drag.
        onNode(hasClickLabel("Connect")).performSemanticsAction(SemanticsActions.OnClick)
        waitForState(ConnectionState.Connected)
        waitForText("Connected")
        waitForElapsed()
        // The test server's port is closed: the live lookup's fault shows on the fault card.
        waitForText("Server unreachable")
        onNode(hasClickLabel("Disconnect")).performSemanticsAction(SemanticsActions.OnClick)
        waitForState(ConnectionState.Idle)
    }
}
