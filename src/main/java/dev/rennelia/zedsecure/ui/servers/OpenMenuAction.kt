/*
 * A no-argument callback that sets the shared menuOpen flag to true, and repeated calls leave it
 * true.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState

/**
 * Opens the menu.
 */
internal class OpenMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = true
    }
}
