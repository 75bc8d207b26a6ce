/*
 * Turns a ping state into a four-bar quality meter and a short label for one themed row. The
 * result is read from `live`, `failed` and `ms` and reduced to a level from 0 to 4, which picks
 * both how many bars light up and their colour. Colours come from `Glass.colors`, text styles from
 * `GlassType` and labels from the shared string resources.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_timeout
import dev.rennelia.zedsecure.shared.resources.home_ping
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

// Draws the ping readout row with its quality bars and a loading, timeout or value label.
@Composable
private fun PingLine(live: Boolean, ms: Int?, failed: Boolean, loading: Boolean, animate: Boolean, divider: Boolean) {
    val c = Glass.colors
    // A row that is not live has no value (null), and a failed ping becomes -1, so later checks
    // treat failure like a non-positive reading.
    val value: Int? = if (!live) null else if (failed) -1 else ms
    // A null or non-positive value gives level 0, so no bar lights up. For example, 150 ms is
    // below 200 and gives 3, and 450 ms gives 1.
    val quality = when {
        value == null -> 0
        value <= 0 -> 0
        value < 110 -> 4
        value < 200 -> 3
        value < 400 -> 2
        else -> 1
    }
    // Levels 3 and 4 are green, level 2 is orange, and levels 1 and 0 are red.
    val good = when { quality >= 3 -> c.green; quality == 2 -> c.orange; else -> c.red }
    // The dim colour for unlit bars is faint white on a dark theme and faint black on a light one.
    val off = if (c.dark) Color.White.copy(0.16f) else Color.Black.copy(0.12f)
    Row(
        modifier = Modifier.fillMaxWidth().height(38.dp).then(if (divider) Modifier.hairline(c.separator) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(Res.string.home_ping), color = c.label2, maxLines = 1, style = GlassType.subhead())
        Spacer(Modifier.weight(1f))
        Row(modifier = Modifier.height(14.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            listOf(5.dp, 8.dp, 11.dp, 14.dp).forEachIndexed { i, height ->
                val color by animateColorAsState(if (!loading && quality > i) good else off, label = "glass-bar-$i")
                Box(Modifier.width(3.5.dp).height(height).clip(RoundedCornerShape(1.5.dp)).background(color))
            }
        }
        when {
            // Loading wins over any value. A value of 0 or below, including the -1 from a failure,
            // shows the timeout text in red.
            loading -> Skeleton(animate, 54.dp)
            value == null -> Text("—", color = c.label3, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
            value <= 0 -> Text(stringResource(Res.string.glass_timeout), color = c.red, maxLines = 1, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
            else -> Text(ltrIsolate("%d ms".format(Locale.US, value)), color = c.pingColor(value), maxLines = 1, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
        }
    }
}
