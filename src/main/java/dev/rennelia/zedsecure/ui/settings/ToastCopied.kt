/*
 * Shows a toast from the dnsscan_copied string resource, formatted with the count of results
 * passed.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.scan.ResolverResult
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.dnsscan_copied
import dev.rennelia.zedsecure.ui.platform.Platform
import org.jetbrains.compose.resources.getString

internal suspend fun toastCopied(platform: Platform, results: List<ResolverResult>) {
    // An empty list still toasts, with a count of 0.
    platform.toast(getString(Res.string.dnsscan_copied, results.size))
}
