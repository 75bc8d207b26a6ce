/*
 * Shows download and upload traffic as two equal cards side by side, each with an icon badge, the
 * current rate split into number and unit, and the running total. PixelStats sets up the row and
 * gives each card its own rate, total, colors and corner shape. PixelStat formats these values and
 * animates the icon. The live flag reaches both cards and decides whether rates show their real
 * value or zero, and whether the icons turn.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.home_upload
import dev.rennelia.zedsecure.shared.resources.ic_download
import dev.rennelia.zedsecure.shared.resources.ic_upload
import dev.rennelia.zedsecure.ui.format.formatBytes
import dev.rennelia.zedsecure.ui.format.formatRate
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PixelStats(
    live: Boolean,
    downloadBps: Long,
    uploadBps: Long,
    totalDownload: Long,
    totalUpload: Long,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Giving the row IntrinsicSize.Min height while each card uses fillMaxHeight makes both cards
    // as tall as the taller one, so they stay level when one has taller content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The download card uses the tertiary container colors, and its large 28dp radius sits on
        // bottomStart. weight(1f) on both cards splits the width evenly after the 3dp gap.
        PixelStat(
            icon = Res.drawable.ic_download,
            label = stringResource(Res.string.home_download),
            bps = downloadBps,
            total = totalDownload,
            live = live,
            badge = cs.tertiaryContainer,
            onBadge = cs.onTertiaryContainer,
            // Outer bottom corner is rounded more than the others.
            shape = RoundedCornerShape(
                topStart = 6.dp,
                topEnd = 6.dp,
                bottomEnd = 6.dp,
                bottomStart = 28.dp
            ),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
        // The upload card mirrors the download card. It uses the primary container colors and puts
        // the 28dp radius on bottomEnd, so the large corners of the pair sit on the outside edges.
        PixelStat(
            icon = Res.drawable.ic_upload,
            label = stringResource(Res.string.home_upload),
            bps = uploadBps,
            total = totalUpload,
            live = live,
            badge = cs.primaryContainer,
            onBadge = cs.onPrimaryContainer,
            shape = RoundedCornerShape(
                topStart = 6.dp,
                topEnd = 6.dp,
                bottomEnd = 28.dp,
                bottomStart = 6.dp
            ),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

/**
 * Draws one traffic card. The caller supplies colors, shape and modifier, so this function only
 * formats the numbers, animates the icon and lays out the content.
 */
@Composable
private fun PixelStat(
    icon: DrawableResource,
    label: String,
    bps: Long,
    total: Long,
    live: Boolean,
    badge: Color,
    onBadge: Color,
    shape: RoundedCornerShape,
    modifier: Modifier
) {
    val cs = MaterialTheme.colorScheme
    val (value, unit) = formatRate(if (live) bps else 0L) // Zero rate while not live
    // The icon turns only when both conditions hold. For example, live with bps 0 keeps the icon
    // at 0 degrees. When not live, a nonzero bps does not turn it, because the rate shown is
    // already forced to zero.
    val busy = live && bps > 0L

    // Turns to 45 degrees while traffic flows
    val turn by animateFloatAsState(
        targetValue = if (busy) 45f else 0f,
        animationSpec = MaterialTheme.motionScheme.defaultSpatialSpec(),
        label = "pixel-stat-turn",
    )

    // The caller's modifier goes on the Surface, so the weight and fillMaxHeight set in PixelStats
    // size the whole card, including its background.
    Surface(
        modifier = modifier,
        shape = shape,
        color = cs.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 19.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Badge holding the rotating icon
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 42.dp,
                            topEnd = 10.dp,
                            bottomEnd = 42.dp,
                            bottomStart = 10.dp
                        )
                    )
                    .background(badge),
                contentAlignment = Alignment.Center,
            ) {
                // The label doubles as the content description, so the icon is announced with its
                // direction name. The rotation is applied to the 28dp icon alone, so the badge
                // behind it stays fixed while the icon turns inside it.
                Icon(
                    painterResource(icon),
                    contentDescription = label,
                    tint = onBadge,
                    modifier = Modifier
                        .size(28.dp)
                        .rotate(turn),
                )
            }

            Column {
                // In order, the text shows the label, the rate number and its unit, then the
                // total. The rate number keeps one line with Visible overflow, so a wide value
                // draws past its bounds instead of being cut off.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = cs.onSurfaceVariant,
                )
                // Live throughput rate
                Text(
                    text = value,
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = SpaceGrotesk,
                    fontWeight = FontWeight.Bold,
                    color = cs.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Visible,
                )
                // The unit returned by formatRate sits on its own line under the number, so the
                // number's size does not shift the unit sideways.
                Text(
                    text = unit,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = cs.onSurfaceVariant,
                )
                // The total comes from total whether or not live is set, so it stays visible while
                // the rate shows zero. Unlike the rate, it is ellipsized when too wide.
                Spacer(Modifier.height(6.dp))
                // Total transferred
                Text(
                    text = formatBytes(total),
                    style = MaterialTheme.typography.titleMedium,
                    fontFamily = SpaceGrotesk,
                    fontWeight = FontWeight.Bold,
                    color = cs.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
