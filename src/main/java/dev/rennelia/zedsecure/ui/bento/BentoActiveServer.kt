package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable
import dev.rennelia.zedsecure.domain.config.Subscription

/**
 * A flattened view of the active server.
 * `subscription` is the [Subscription] the server belongs to, or null if it has none.
 */
@Immutable
data class BentoActiveServer(
    val name: String,
    val detail: String?,
    val country: String?,
    val engine: String,
    val locked: Boolean,
    val subscription: Subscription? = null,
)
