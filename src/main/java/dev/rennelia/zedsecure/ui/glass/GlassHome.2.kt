/*
 * Renders one clickable server row. With no active server it shows a tinted prompt; otherwise it
 * shows an optional flag, the server name and an optional detail. Every state ends in a chevron,
 * and a tap anywhere on the row calls onBrowse.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_choose_server
import dev.rennelia.zedsecure.ui.bento.BentoActiveServer
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import org.jetbrains.compose.resources.stringResource

/** One tappable server line — invites a choice, names the location. */
@Composable
private fun ServerLine(active: BentoActiveServer?, showLocation: Boolean, onBrowse: () -> Unit) {
    val c = Glass.colors
    // Order matters here. The outer horizontal and top padding sit outside the clip and click
    // area, while the final vertical padding sits inside. So the rounded 8dp ripple covers the
    // content plus 2dp above and below it.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp).padding(top = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onBrowse)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null server means nothing is chosen yet, so the prompt takes the tint colour instead
        // of the label colour.
        if (active == null) {
            Text(
                stringResource(Res.string.glass_choose_server),
                color = c.tint,
                maxLines = 1,
                style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold),
            )
        } else {
            // WHICH SERVER inside WHERE — country flag, server name, city/detail.
            if (showLocation && active.country != null) {
                // The flag needs both showLocation and a known country. If either is missing, the
                // name starts the row.
                BentoFlag(active.country, width = 17.dp, height = 9.dp, fill = c.fill2, line = c.label)
            }
            // A weight with fill = false lets a long name shrink and ellipsize, but a short name
            // does not stretch to push the chevron away.
            Text(
                active.name,
                color = c.label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f, fill = false),
            )
            // A null or blank detail is dropped entirely, so no dangling "·" separator appears.
            active.detail?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "· $it",
                    color = c.label2,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = GlassType.subhead(),
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
        }
        Icon(GlassIcons.chevronRight, null, Modifier.size(11.dp), tint = c.label2)
    }
}
