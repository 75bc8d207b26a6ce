/*
 * Draws a network speed tile and turns byte counts and byte rates into display text. SpeedModule
 * gets a rate in bytes per second and a list of history samples. It splits the rate into a number
 * and a unit through glassRate, and draws the history graph under that text. formatBytes uses
 * 1024-based steps, while glassRate uses 1000-based steps.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.ui.format.ltrIsolate

@Composable
private fun SpeedModule(
    label: String,
    icon: ImageVector,
    bps: Long,
    history: List<Float>,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val c = Glass.colors
    // For example, a bps of 2_500_000 gives ("2.5", "MB/s").
    val (value, unit) = glassRate(bps)
    // The tile is a fixed 118dp tall. The Box draws its children in order, so the 50dp canvas is
    // painted first and the text Column sits on top of it.
    Box(modifier.height(118.dp).glassModule(c, GlassShapes.cell)) {
        // History graph pinned to the bottom of the tile.
        Canvas(
            modifier = Modifier.fillMaxWidth().height(50.dp).align(Alignment.BottomCenter),
        ) { drawSpeedHistory(history, color, this) }
        // Top-aligned content.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 14.dp, top = 12.dp, end = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Identity control: a fixed-size centred badge next to the label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 13dp icon is centred in a 26dp coloured circle, so the badge stays the same
                // size whatever the icon's bounds.
                Box(
                    Modifier.size(26.dp).clip(CircleShape).background(color),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, Modifier.size(13.dp), tint = Color.White) }
                Text(
                    label,
                    style = GlassType.subhead.copy(fontWeight = FontWeight.SemiBold),
                    color = c.label2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This small gap keeps the label row apart from the large value below it.
            Spacer(Modifier.height(6.dp))
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The numeric value is LTR-isolated so digits are not bidi-reordered in RTL.
                Text(
                    value.ltrIsolate(),
                    style = GlassType.largeTitle.copy(
                        fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-0.5).sp, lineHeight = 34.sp,
                    ),
                    color = c.label,
                    maxLines = 1,
                )
                // The bottom padding lifts the smaller unit text off the row's bottom edge, so it
                // lines up closer to the large number.
                Text(unit,
                     style = GlassType.subhead, color = c.label2,
                     maxLines = 1,
                     modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }
}

private fun formatBytes(b: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = b.toDouble()
    var unit = 0
    // The loop divides by 1024 until the value is below 1024 or the unit is TB. For example,
    // 1_572_864 becomes 1536 KB, then 1.5 MB, giving "1.5 MB". Sizes above the TB range stay in TB
    // with a large number.
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024.0; unit++ }
    // Plain bytes, and values of 100 or more, drop the decimal: "150 KB" rather than "150.0 KB".
    val n = if (unit == 0 || value >= 100) "%.0f".format(value) else "%.1f".format(value)
    return "$n ${units[unit]}"
}

/**
 * Turn a bytes/second rate into a (`value`, `unit`) pair for the stat tiles, decimal
 * (1000-based): B/s under 1 KB/s, KB/s under 1 MB/s, else MB/s.
 *
 * The value carries no unit suffix; the unit is shown in its own Text.
 */
fun glassRate(bytesPerSecond: Long): Pair<String, String> = when {
    // Zero and negative rates take this branch and are printed as they are.
    bytesPerSecond < 1000L -> bytesPerSecond.toString() to "B/s"
    // "%.0f" rounds, so 999_600 shows as "1000" KB/s rather than moving to MB/s. The decimal
    // separator follows the default locale.
    bytesPerSecond < 1_000_000L -> "%.0f".format(bytesPerSecond / 1000.0) to "KB/s"
    else -> "%.1f".format(bytesPerSecond / 1_000_000.0) to "MB/s"
}
