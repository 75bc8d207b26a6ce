/*
 * A core that cannot start: the home shows the error card with the classified fault and its
 * actions instead of the hero.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.ConnectionState
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import kotlin.test.Test
import kotlin.test.assertNotNull

/**
 * The core command is set through a system property, so this test changes it and tearDown restores
 * it.
 */
class HomeFaultTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() {
        // Puts the v2ray command back before the shell is torn down, so later tests in the same
        // JVM start a real core.
        System.setProperty("zedsecure.xrayCommand", V2RAY)
        tearDownShell()
    }

    @Test
    fun missingCoreShowsTheFaultCard() = runComposeUiTest {
        startShell(tmp.newFolder(), design(AppDesign.Pixel))
        // Set after startShell, because startShell sets the command to v2ray; this path does not
        // exist, so the core cannot start.
        System.setProperty("zedsecure.xrayCommand", "${tmp.root}/no-such-core -config {config}")
        onNodeWithContentDescription("Connect").performClick()
        waitForState(ConnectionState.Error)
        // assertNotNull returns the error text, so the test fails here if Error came without one.
        val fault = assertNotNull(VpnManager.status.value.error)
        // The expected title comes from classifying that same error, so the test does not fix
        // which fault it is.
        waitForText(dev.rennelia.zedsecure.core.ConnectionFault.classify(fault).title)
        // The fault card's two actions must both be shown.
        onNodeWithText("Try again").assertExists()
        onNodeWithText("Use a different server").assertExists()
    }
}
