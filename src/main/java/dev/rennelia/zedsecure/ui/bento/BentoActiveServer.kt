/*
 * The active server as the Bento and Glass home screens show it, and the mapping from a stored
 * VpnProfile to it.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.domain.config.VpnProfile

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

/** The home screens' view of this profile: its name, host:port as the detail, its country and transport. */
fun VpnProfile.toBento(): BentoActiveServer = BentoActiveServer(
    name = name,
    detail = "$address:$port",
    country = countryCode,
    engine = transportLabel,
    locked = false,
)
