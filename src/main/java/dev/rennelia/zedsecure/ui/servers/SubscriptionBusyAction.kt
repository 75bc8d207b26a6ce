/*
 * Marks one subscription as busy in shared state, refreshes it through the repository in a
 * coroutine, and clears the busy marker once the update returns.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubscriptionBusyAction(
    private val sub: Subscription,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val repository: ConfigRepository,
) : () -> Unit {
    override fun invoke() {
        // This is set synchronously, before the coroutine starts.
        busyId.value = sub.id
        scope.launch {
            repository.updateSubscription(sub.id)
            if (busyId.value == sub.id) busyId.value = null
        }
    }
}
