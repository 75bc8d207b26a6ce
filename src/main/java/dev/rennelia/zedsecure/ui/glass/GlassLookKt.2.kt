/*
 * Draws the sample content of the glass look settings: one composable renders a fixed 86 dp tile
 * holding a small copy of a connection control, and one draw-scope helper paints the preview
 * wallpaper. The tile takes its colours from GlassColors, switching its background on c.dark. The
 * wallpaper helper always passes the Live wallpaper to drawGlassWallpaper, so only dark changes.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.GlassConnect
import dev.rennelia.zedsecure.domain.model.GlassWallpaper

// Tile of a connection choice: a small sample of the given control kind.
@Composable
private fun controlChoiceContent(
    selected: Boolean, c: GlassColors, shape: RoundedCornerShape, kind: GlassConnect, glassBit: Color,
) {
    // Padding sits after choiceRing and before clip, so the tile's background is inset 2 dp when
    // selected and 0.5 dp otherwise.
    Box(
        modifier = Modifier.fillMaxWidth().height(86.dp)
            .choiceRing(selected, c, shape).padding(if (selected) 2.dp else 0.5.dp)
            .clip(shape).background(if (c.dark) Color(0xFF15171B) else Color(0xFFEEF1F4)),
        contentAlignment = Alignment.Center,
    ) {
        // Each GlassConnect value has its own branch with no else, so a new value needs a branch
        // here.
        when (kind) {
            // The mark's tint follows c.dark: 85% white on dark, a fixed blue-grey on light.
            GlassConnect.Z -> GlassZMark(if (c.dark) Color.White.copy(0.85f) else Color(0xFF9EACC8),
                Modifier.size(width = 44.dp, height = 40.dp))
            GlassConnect.Button -> Box(
                Modifier.padding(horizontal = 10.dp).fillMaxWidth().height(22.dp)
                    .clip(GlassShapes.capsule).background(c.tint),
            )
            GlassConnect.Switch -> Row(
                modifier = Modifier.padding(horizontal = 7.dp).fillMaxWidth().height(32.dp)
                    .clip(RoundedCornerShape(12.dp)).background(glassBit).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(14.dp).clip(CircleShape).background(c.green.copy(alpha = 0.85f)))
                // The weighted spacer pushes the capsule to the right end and keeps the dot at the
                // left.
                Spacer(Modifier.weight(1f))
                Box(Modifier.size(width = 24.dp, height = 14.dp).clip(GlassShapes.capsule).background(c.green))
            }
            GlassConnect.Slider -> Row(
                modifier = Modifier.padding(horizontal = 7.dp).fillMaxWidth().height(26.dp)
                    .clip(GlassShapes.capsule).background(glassBit).padding(horizontal = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shadow comes before clip, so it is drawn outside the circle rather than cut
                // away.
                Box(Modifier.size(20.dp).shadow(2.dp, CircleShape).clip(CircleShape).background(Color.White))
                Spacer(Modifier.width(7.dp))
                // weight(1f) gives the track whatever width remains after the 20 dp knob and 7 dp
                // gap, and end padding keeps it 8 dp from the edge.
                Box(Modifier.weight(1f).padding(end = 8.dp).height(4.dp)
                    .clip(GlassShapes.capsule).background(c.label3))
            }
        }
    }
}

// ── Design Preview ──────
private fun DrawScope.drawPreviewWallpaper(dark: Boolean) {
    drawGlassWallpaper(GlassWallpaper.Live, dark)
}
