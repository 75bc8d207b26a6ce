/*
 * Runs the repository's invalid-server cleanup away from the calling dispatcher, then shows the
 * number it returns in a string-resource toast.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.removed_count
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the invalid servers in the background then toasts how many were removed.
 */
internal class RemovedCountToast(
    private val repository: ConfigRepository,
    private val scope: CoroutineScope,
    private val platform: Platform,
) {
    suspend operator fun invoke() {
        // Dispatchers.Default moves the cleanup off the caller's thread, and the caller suspends
        // until the count comes back.
        val removed = withContext(Dispatchers.Default) { repository.removeInvalid() }
        toastRes(scope, platform, Res.string.removed_count, removed)
    }
}
