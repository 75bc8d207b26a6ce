/*
 * Refreshes every subscription and clears the updating flag. It then toasts the number of
 * subscriptions updated and, only when auto-test is on, starts a test sweep using a plan from
 * afterUpdatePlan. It suspends until updateAllSubscriptions returns, so the toast and test always
 * follow the finished update.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SubscriptionAutoUpdate
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.subs_updated
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope

/**
 * Updates all subscriptions, toasts the updated count and, if enabled,
 * starts the post-update test sweep.
 */
internal suspend fun updateSubscriptionsAndTest(
    repository: ConfigRepository,
    autoTestAfterUpdate: Boolean,
    updating: MutableState<Boolean>,
    scope: CoroutineScope,
    platform: Platform,
    autoRemoveInvalidAfterTest: Boolean,
    autoSortAfterTest: Boolean,
    realPingConcurrency: Int,
    delayTestUrl: String,
    detectServerLocation: Boolean,
) {
    val n = repository.updateAllSubscriptions()
    // Cleared before the toast and before any test starts, so the updating indicator ends even
    // when a sweep follows.
    updating.value = false
    toastRes(scope, platform, Res.string.subs_updated, n)
    if (autoTestAfterUpdate) {
        SubscriptionAutoUpdate.startTest(
            repository,
            afterUpdatePlan(
                autoTestAfterUpdate,
                autoRemoveInvalidAfterTest,
                autoSortAfterTest,
                realPingConcurrency,
                delayTestUrl,
                detectServerLocation,
            ),
        )
    }
}
