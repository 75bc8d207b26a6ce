/*
 * Runs the admin-access change on the IO dispatcher, then updates the row's Compose states after
 * it returns.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.ui.platform.AdminAccess
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Flip the remembered admin-access flag off the main thread, reconcile the
 *  row to the real flag, and toast a failure.
 */
internal suspend fun toggleAdminAccess(
    access: AdminAccess,
    on: Boolean,
    remembered: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    platform: Platform,
    failed: String,
) {
    val result = withContext(Dispatchers.IO) { adminAccessResult(access, on) }
    // Reads the flag back instead of copying on, so a failed change leaves the row showing
    // access.remembered.
    remembered.value = access.remembered
    busy.value = false
    // Appends ": message" only when the exception has a non-null message.
    result.onFailure { platform.toast(failed + (it.message?.let { m -> ": $m" }.orEmpty())) }
}
