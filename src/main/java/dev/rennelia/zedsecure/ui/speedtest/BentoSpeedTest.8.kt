/*
 * Renders a full-width toggle row with a title and summary on the left and a Switch on the right.
 * The caller owns the saveData state and the row only reports changes through onChange. Both
 * tapping the row and flipping the Switch go through that callback, and enabled turns both off
 * together.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_save_data
import dev.rennelia.zedsecure.shared.resources.speedtest_save_data_sum
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoType
import org.jetbrains.compose.resources.stringResource

/** "Save Data" option rendered as a tappable surface row with a Switch. */
@Composable
private fun SaveDataRow(saveData: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    val c = Bento.colors
    // clip comes before background so the surface fill follows the small shape. Padding comes
    // after clickable, so the padded area is part of the touch target. A tap sends the inverse of
    // the current value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BentoShapes.small())
            .background(c.surface)
            .clickable(enabled = enabled, role = Role.Switch) { onChange(!saveData) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all leftover width, so the Switch keeps its natural size at
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(Res.string.speedtest_save_data), style = MaterialTheme.typography.bodyLargeEmphasized, color = c.ink)
            Text(stringResource(Res.string.speedtest_save_data_sum, "150"), color = c.muted, style = BentoType.body().copy(fontSize = 12.5.sp))
        }
        // onChange is passed straight through, so the Switch reports its new checked value itself.
        Switch(
            checked = saveData, onCheckedChange = onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = c.onLime, checkedTrackColor = c.lime),
        )
    }
}
