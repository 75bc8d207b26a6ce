/*
 * The vault tab through the shell: two chosen servers sealed with a password become two locked
 * files handed to the share action, and each opens with that password to its server.
 */
package dev.rennelia.zedsecure.ui.misc

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ZedSecureApp
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.crypto.Zsx
import kotlin.test.assertEquals
import org.junit.Test

class VaultTabTest {
    @Test
    fun twoChosenServersAreSealedIntoTwoFiles() = runComposeUiTest {
        val app = MiscApp(NavTab.Vault)
        val a = app.repository.addLink("trojan://secret@127.0.0.1:4431#Alpha")!!
        val b = app.repository.addLink("trojan://secret@127.0.0.1:4432#Beta")!!
        setContent { ZedSecureApp(app.store, app.repository, app.platform) }
        onNodeWithText("Vault").performClick()
        onNodeWithText("Create locked file").performClick()
        onNodeWithText("Alpha").performClick()
        onNodeWithText("Beta").performClick()
        onNode(hasSetTextAction() and hasText("Password")).performTextInput("hunter22")
        onNodeWithText("Seal 2").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { app.platform.shared.size == 2 }
        val opened = app.platform.shared.map { (_, bytes) -> Zsx.open(bytes, "hunter22").profiles.single().name }
        assertEquals(setOf(a.name, b.name), opened.toSet())
        // The sheet closes once the files are handed on.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTextSafe("Create locked file") }
    }

    private fun androidx.compose.ui.test.ComposeUiTest.onAllNodesWithTextSafe(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
