/*
 * When invoked, stores this row's subscription in the shared deleteTarget state; nothing is
 * deleted here.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.domain.config.Subscription

internal class DeleteTargetAction(
    private val sub: Subscription,
    private val deleteTarget: MutableState<Subscription?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = sub
    }
}
