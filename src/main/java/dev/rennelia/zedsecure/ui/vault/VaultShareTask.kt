/*
 * Seals the chosen profiles into locked files on the Default dispatcher, hands the resulting
 * name-and-content pairs to the platform share action, and then hides the create sheet. The
 * caller-owned sealing flag is reset once the work ends.
 */
package dev.rennelia.zedsecure.ui.vault

import androidx.compose.runtime.MutableState

import dev.rennelia.zedsecure.crypto.ZsxSealRequest
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.ui.platform.Platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VaultShareTask(
  private val platform: Platform,
  private val repository: ConfigRepository,
  private val chosen: List<VpnProfile>,
  private val form: ZsxSealRequest,
  private val combine: Boolean,
  private val sealing: MutableState<Boolean>,
  private val showCreate: MutableState<Boolean>,
) {
  suspend fun run() {
    // Any failure while sealing yields null; the create sheet then stays open.
    val made =
        runCatching {
              withContext(Dispatchers.Default) {
                // lockedRequests yields request and file-name pairs, and each request is sealed
                // and keyed by its file name for sharing.
                repository.lockedRequests(chosen, form, combine).map { (request, fileName) ->
                  fileName to repository.createLockedZsx(request)
                }
              }
            }
            .getOrNull()
    // Reset before sharing so the busy state ends even when sealing failed.
    sealing.value = false
    if (made != null) {
      platform.shareFiles(made)
      showCreate.value = false
    }
  }
}
