/*
 * Draws one row of the region picker for a list index, showing a flag, the region name and its
 * code. The highlight and the selected semantics both come from comparing the row's code with the
 * current region, and a tap passes that code to onPick.
 */
package dev.rennelia.zedsecure.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.theme.readableOn

/** Renders one pickable region row in the picker list. */
internal class RegionStepItemContent(private val items: List<Pair<String, String>>, private val region: String, private val c: BentoColors, private val onPick: (String) -> Unit) {
    @Composable
    operator fun invoke(p1: LazyItemScope, index: Int) {
        // Each item is a code-name pair.
        val (code, name) = items[index]
        // Plain string equality decides both the highlight and the selected state below.
        val active = code == region
        // Clip comes before background so the fill takes the rounded shape, and padding comes last
        // so the whole padded row stays clickable.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(BentoShapes.small())
                .background(if (active) c.selected else c.surface)
                .semantics { selected = active }
                .clickable(role = Role.RadioButton) { onPick(code) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BentoFlag(code, width = 34.dp, height = 11.dp)
            Spacer(Modifier.width(12.dp))
            // Weight gives the name the leftover width, so a long name ellipsizes on one line
            // while the code stays visible.
            // The selected row's text takes the colour readable on its highlight.
            val ink = if (active) readableOn(c.selected) else c.ink
            Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(code, style = BentoType.number(13.sp), color = if (active) ink.copy(alpha = 0.8f) else c.muted)
        }
    }
}
