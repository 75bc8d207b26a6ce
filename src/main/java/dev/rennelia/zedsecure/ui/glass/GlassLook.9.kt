/*
 * Draws a small preview tile for one glass material choice: a diagonal gradient backdrop striped
 * with translucent white bars, with a frosted capsule bar of three icons along the bottom edge.
 * `tinted` switches the capsule between heavy white frost with dark icons and faint frost with
 * white icons. `selected` passes through to `choiceRing` and widens the inset between that ring
 * and the picture.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Built once and shared by every tile; with no start or end given, the gradient runs corner to
 * corner across the area it fills.
 */
private val Photo = Brush.linearGradient(
    listOf(Color(0xFF3A2E4E), Color(0xFF8A6A6A), Color(0xFFD9A86C)),
)

// Preview tile of a material choice: striped photo backdrop with a sample capsule bar.
@Composable
private fun choiceContent(selected: Boolean, c: GlassColors, shape: RoundedCornerShape, tinted: Boolean) {
    val frost = if (tinted) Color(0xD1FFFFFF) else Color(0x24FFFFFF)
    val ink = if (tinted) Color.Black.copy(alpha = 0.72f) else Color.White
    // Padding comes after `choiceRing` and before `clip`, so the ring stays outside the rounded
    // picture, and the photo and stripes are clipped to `shape`.
    Box(
        modifier = Modifier
            .size(width = 132.dp, height = 96.dp)
            .choiceRing(selected, c, shape)
            .padding(if (selected) 2.dp else 0.5.dp)
            .clip(shape)
            .background(Photo)
            .drawBehind {
                // Stripes are 5dp wide and start every 13dp, leaving 8dp gaps. On a 131dp width
                // the eleventh stripe starts at 130dp and runs past the edge, where the clip cuts
                // it.
                var x = 0f
                val stripe = 5.dp.toPx()
                val gap = 13.dp.toPx()
                while (x < size.width) {
                    drawRect(Color.White.copy(alpha = 0.28f), Offset(x, 0f), Size(stripe, size.height))
                    x += gap
                }
            },
    ) {
        val capsule = GlassShapes.capsule
        // The shadow does not clip and is drawn before the clip, so it spreads outside the capsule
        // while the frost and highlight stay inside.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(10.dp)
                .fillMaxWidth()
                .height(32.dp)
                .shadow(4.dp, capsule, clip = false)
                .clip(capsule)
                .background(frost)
                .glassHighlight(capsule, Color.White.copy(alpha = 0.95f))
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(ink))
            Box(Modifier.size(12.dp).clip(CircleShape).background(ink))
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(ink))
        }
    }
}
