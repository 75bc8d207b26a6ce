/*
 * Draws the connection timer as large single-line digits whose font size follows the space given
 * in `room` and the user's font scale. When that space is over 110 dp, a second line shows the
 * download and upload rates from the connection state. Each rate is split by glassRate into a
 * number and a unit.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import kotlin.ranges.coerceIn

/**
 * The hero timer on a single line, sized from the available `room` and the
 * user's font scale. When there is enough room, the live down and up speeds
 * are shown below it.
 */
@Composable
private fun HeroDigits(timer: String, ui: ConnectionUiState, room: Dp) {
    val c = Glass.colors
    val density = LocalDensity.current
    val showSpeeds = room > 110.dp
    // Reserves 28 dp for the rate line, so room 150 dp leaves 122 dp and a size of 75.6, clamped
    // to 72 at font scale 1.
    val digitsRoom = if (showSpeeds) room - 28.dp else room

    // Target ~0.62 of the room, undoing the font scale, clamped to 26..72.
    val size = (digitsRoom.value * 0.62f / density.fontScale).coerceIn(26f, 72f)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Letter spacing tightens with size, reaching -2 sp at 72 sp, and the line height stays at
        // 1.1 times the size.
        Text(
            timer,
            color = c.label,
            softWrap = false,
            maxLines = 1,
            style = GlassType.largeTitle.copy(
                fontSize = size.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = (-size / 36f).sp,
                lineHeight = (size * 1.1f).sp,
            ),
        )
        if (showSpeeds) {
            // glassRate returns a pair, split here into the shown number and its unit.
            val (down, downU) = glassRate(ui.downloadBps)
            val (up, upU) = glassRate(ui.uploadBps)
            Text(
                "\u2193 $down $downU   \u2191 $up $upU".ltrIsolate(),
                color = c.label2,
                softWrap = false,
                maxLines = 1,
                style = GlassType.subhead,
            )
        }
    }
}
