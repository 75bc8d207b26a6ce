/*
 * Draws one statistic tile: a rotating cookie-shaped badge holding an icon, a one-line label, an
 * animated value with its unit, and a byte total beneath. The caller supplies the value and unit
 * already formatted, while the total arrives as a raw Long and is formatted here. The rotation
 * comes from a State the caller drives.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.ui.format.formatBytes
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** A stat tile: a shaped icon badge, a label, a rolling value with its unit, and a total. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelStat(
    icon: DrawableResource,
    label: String,
    value: String,
    unit: String,
    total: Long,
    busy: Boolean,
    badge: Color,
    onBadge: Color,
    turnState: State<Float>,
) {
    val cs = MaterialTheme.colorScheme
    // Each read of a delegated local calls getValue, and the only read is inside the graphicsLayer
    // block, so a new angle only redraws the layer instead of recomposing the tile.
    val turn by turnState
    Surface(
        shape = MaterialTheme.shapes.large,
        color = cs.surfaceContainerHigh,
        contentColor = cs.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 36dp box stacks its children in order: the badge is drawn first, underneath,
            // and the icon on top.
            Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                // Because graphicsLayer comes before clip and background, the clipped shape and
                // its fill rotate together, while the sibling Icon stays upright. matchParentSize
                // fills the 36dp box without affecting how the box is measured.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        // Rotates the badge shape by the current turn angle.
                        .graphicsLayer { rotationZ = turn }
                        .clip(MaterialShapes.Cookie4Sided.toShape())
                        .background(badge),
                )
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = onBadge,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column all width left after the badge and spacer, so a
            // long label ellipsizes instead of widening the tile.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Bottom alignment plus the unit's 3dp bottom padding seats the smaller unit near
                // the foot of the taller value text.
                Row(verticalAlignment = Alignment.Bottom) {
                    // While busy, the value uses the stronger onSurface colour, otherwise the
                    // muted variant.
                    RollingText(
                        text = value,
                        style = MaterialTheme.typography.titleLargeEmphasized,
                        color = if (busy) cs.onSurface else cs.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = unit,
                        modifier = Modifier.padding(bottom = 3.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = cs.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // The total is formatted with formatBytes, then passed through tabularDigits.
                Text(
                    text = tabularDigits(total.formatBytes()),
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
