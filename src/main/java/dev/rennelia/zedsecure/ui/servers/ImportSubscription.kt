/*
 * Launches a coroutine that refreshes one subscription through the repository and shows a toast
 * for the outcome. On success it also calls onImported. The shared busy id is cleared at the end,
 * whichever branch ran.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.servers_imported
import dev.rennelia.zedsecure.shared.resources.subs_failed
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

internal fun importSubscription(
    scope: CoroutineScope,
    repository: ConfigRepository,
    sub: Subscription,
    platform: Platform,
    onImported: () -> Unit,
    busyId: MutableState<String?>,
) {
    scope.launch {
        val result = repository.updateSubscription(sub.id)
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked first, and the value is
            // formatted into the success message.
            val count = result.getOrThrow()
            platform.toast(getString(Res.string.servers_imported, count))
            onImported()
        } else {
            platform.toast(getString(Res.string.subs_failed))
        }
        // This runs after the toast in both branches, so the busy marker resets on success and on
        // failure alike, unless another subscription's update has taken it meanwhile.
        if (busyId.value == sub.id) busyId.value = null
    }
}
