/*
 * Renders one selectable profile row in a lazy list; tapping it toggles that profile's id in a
 * shared set of selected ids. Every row reads the same selectedState, so a change to the set
 * recomposes the rows and recolors the checked ones with the primary container color.
 */
package dev.rennelia.zedsecure.ui.vault

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.ui.glass.glassSurface

internal class LockedSheetItem(
  private val items: List<VpnProfile>,
  private val selectedState: MutableState<Set<String>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val profile = items[index]
    val checked = profile.id in selectedState.value
    // The click handler is remembered per checked flag and profile, so it is rebuilt each time
    // this row's selection flips.
    Surface(
      onClick =
          remember(checked, profile) { ProfileToggleAction(checked, profile, selectedState) },
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      color =
          if (checked) MaterialTheme.colorScheme.primaryContainer
          else glassSurface(MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
      ProfileRowContent(checked, profile)()
    }
  }
}
