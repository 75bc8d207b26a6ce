/*
 * When invoked, stores this row's subscription in the shared renameTarget state, replacing any
 * previous value.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.domain.config.Subscription

internal class RenameTargetAction(
    private val sub: Subscription,
    private val renameTarget: MutableState<Subscription?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = sub
    }
}
