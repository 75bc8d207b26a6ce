/*
 * A no-argument callback that writes index plus two into the shared groupIndex state.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableIntState

/**
 * Sets the group index to the given index offset by two.
 */
internal class SetGroupIndexAction(
    private val index: Int,
    private val groupIndex: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        // For example, index 0 stores 2.
        groupIndex.intValue = index + 2
    }
}
