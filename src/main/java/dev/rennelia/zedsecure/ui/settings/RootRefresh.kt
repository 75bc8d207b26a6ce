/*
 * Probes for root on the IO dispatcher, then stores the result and clears the checking flag.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.ui.platform.Platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshRoot(
    platform: Platform,
    rootOk: androidx.compose.runtime.MutableState<Boolean?>,
    rootChecking: androidx.compose.runtime.MutableState<Boolean>
) {
    val ok = withContext(Dispatchers.IO) { platform.hasRoot() }
    rootOk.value = ok
    // Cleared only after rootOk is set, so the UI never sees checking finished without a result.
    rootChecking.value = false
}
