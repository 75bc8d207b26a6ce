/*
 * Passes a switch's new on/off value for one subscription straight to the repository, keyed by
 * that subscription's id.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription

internal class SubscriptionEnabledToggle(
    private val repository: ConfigRepository,
    private val sub: Subscription,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        repository.setSubscriptionEnabled(sub.id, on)
    }
}
