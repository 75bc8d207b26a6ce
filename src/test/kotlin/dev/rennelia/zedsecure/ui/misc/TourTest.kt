/*
 * The onboarding through the shell: the first start asks the region (guessed from the outside
 * stand-in's answer) and starts the tour; each tour step switches to its tab and Done ends it; and
 * the rule that places the caption card beside the spotlit element.
 */
package dev.rennelia.zedsecure.ui.misc

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.core.CoreTestKit
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.ui.onboarding.Tour
import dev.rennelia.zedsecure.ui.onboarding.TourStep
import dev.rennelia.zedsecure.ui.onboarding.TourTargets
import dev.rennelia.zedsecure.ui.onboarding.captionPlacement
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class TourTest {
    @Test
    fun theTourStepsAcrossTheTabs() = runComposeUiTest {
        val app = MiscApp(NavTab.Servers)
        setContent { ZedSecureApp(app.store, app.repository, app.platform) }
        // The hub's tour entry starts it.
        onNodeWithText("Settings").performClick()
        onNodeWithText("Tour").performScrollTo().performClick()
        onNodeWithText(TourStep.Connect.caption).assertExists()
        onNodeWithTag("page:Home").assertExists()
        // The Bento home's connect control is the first step's spotlight.
        waitUntil(timeoutMillis = 5_000) { "core" in TourTargets.bounds }
        onNodeWithText("Next").performClick()
        onNodeWithText(TourStep.Servers.caption).assertExists()
        onNodeWithTag("page:Servers").assertExists()
        onNodeWithText("Next").performClick()
        onNodeWithText(TourStep.Settings.caption).assertExists()
        onNodeWithTag("page:Settings").assertExists()
        onNodeWithText("Done").performClick()
        waitForIdle()
        assertNull(Tour.step)
        assertTrue(onAllNodesWithText(TourStep.Settings.caption).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theFirstStartAsksTheRegionGuessedFromTheConnectionThenStartsTheTour() {
        CoreTestKit.startOutside().use {
            runComposeUiTest {
                val app = MiscApp()
                setContent { ZedSecureApp(app.store, app.repository, app.platform, onboarding = true) }
                waitUntil(timeoutMillis = 15_000) {
                    onAllNodesWithText("Guessed from your connection", substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                onNodeWithText("Continue").performClick()
                waitForIdle()
                assertEquals("DE", app.store.settings.value.region)
                assertTrue(app.store.settings.value.onboardingDone)
                assertEquals(TourStep.Connect, Tour.step)
                runOnIdle { Tour.stop() }
            }
        }
    }

    @Test
    fun theCaptionGoesBelowAnUpperTargetAndAboveALowerOneAndStaysOnScreen() {
        val below = captionPlacement(Rect(0f, 100f, 100f, 150f), cardHeight = 200f, height = 1000f, gap = 10f)
        assertTrue(below.below)
        assertEquals(160f, below.top)
        val above = captionPlacement(Rect(0f, 800f, 100f, 900f), cardHeight = 200f, height = 1000f, gap = 10f)
        assertFalse(above.below)
        assertEquals(590f, above.top)
        // A card that would run off the top is held at the edge.
        assertEquals(0f, captionPlacement(Rect(0f, 520f, 100f, 560f), 600f, 1000f, 10f).top)
    }
}
