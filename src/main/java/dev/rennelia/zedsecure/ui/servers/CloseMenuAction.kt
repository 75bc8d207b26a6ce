/*
 * A no-argument callback that sets the shared menuOpen flag to false, and repeated calls leave it
 * false.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState

/**
 * Closes the menu.
 */
internal class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = false
    }
}
