/*
 * Refreshes a subscription in the background without any feedback to the user.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun refreshSubscription(scope: CoroutineScope, repository: ConfigRepository, target: Subscription, busyId: MutableState<String?>) {
    // The Result is discarded, and busyId is reset whether or not the update succeeded.
    scope.launch { repository.updateSubscription(target.id); busyId.value = null }
}
