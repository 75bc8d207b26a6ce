/*
 * Toasts the dnsscan_pooled string, formatted with the size of the resolver list.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.dnsscan_pooled
import dev.rennelia.zedsecure.ui.platform.Platform
import org.jetbrains.compose.resources.getString

internal suspend fun toastPooled(platform: Platform, resolvers: List<String>) {
    // The resolver strings themselves are never shown.
    platform.toast(getString(Res.string.dnsscan_pooled, resolvers.size))
}
