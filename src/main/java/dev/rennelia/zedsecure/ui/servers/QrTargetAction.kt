/*
 * Copies one subscription's name and URL into the shared nullable qrTarget state when invoked, as
 * a pair in that order.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.domain.config.Subscription

internal class QrTargetAction(
    private val sub: Subscription,
    private val qrTarget: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        qrTarget.value = sub.name to sub.url
    }
}
