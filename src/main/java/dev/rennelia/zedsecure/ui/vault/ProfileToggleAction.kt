/*
 * Flips one profile's id in a shared observable set of selected ids, acting as a no-argument
 * callback.
 */
package dev.rennelia.zedsecure.ui.vault

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.domain.config.VpnProfile

internal class ProfileToggleAction(
    private val checked: Boolean,
    private val profile: VpnProfile,
    private val selected: MutableState<Set<String>>
) : () -> Unit {

    // Removes the profile from the selection when checked, adds it otherwise.
    override fun invoke() {
        // The choice rests on the checked value captured when the action was built, not on the
        // current set. Set plus and minus ignore duplicate or absent ids.
        val updated = if (checked) {
            selected.value - profile.id
        } else {
            selected.value + profile.id
        }
        selected.value = updated
    }
}
