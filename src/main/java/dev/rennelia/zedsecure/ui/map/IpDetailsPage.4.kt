package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6
import dev.rennelia.zedsecure.shared.resources.map_ping
import dev.rennelia.zedsecure.shared.resources.map_server
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoTone
import org.jetbrains.compose.resources.stringResource

/** Row of three equal-width tiles: ping, server and IPv6. */
@Composable
private fun ConnectionRow(
    pingMs: Int?,
    serverName: String,
    ipv6: String,
) {
    val c = Bento.colors
    // The colour set is read once here and handed to each content helper, so all three tiles draw
    // from the same palette.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap()),
    ) {
        // Modifier.weight(1f) is a RowScope extension, so it must be built inside this Row; equal
        // weights split the width left after the gaps into thirds.
        Tile(tone = c.surfaceTone, caption = stringResource(Res.string.map_ping), modifier = Modifier.weight(1f)) {
            // pingMs is passed on still nullable, so the helper decides what a missing ping shows.
            connectionRowPingContent(pingMs, c)
        }
        Tile(tone = c.surfaceTone, caption = stringResource(Res.string.map_server), modifier = Modifier.weight(1f)) {
            connectionRowServerContent(serverName, c)
        }
        Tile(tone = c.surfaceTone, caption = stringResource(Res.string.ipd_ipv6), modifier = Modifier.weight(1f)) {
            connectionRowIpv6Content(ipv6, c)
        }
    }
}

/** Uniform info tile: caption on top, value filling the rest. */
@Composable
private fun Tile(
    tone: BentoTone,
    caption: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxHeight is appended to the caller's modifier, so the row's weight is kept as well.
    BentoCard(
        tone = tone,
        modifier = modifier.fillMaxHeight(),
        shape = BentoShapes.small(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The card's 6.dp spacing applies between the items tileContent emits.
        tileContent(tone, caption, content)
    }
}
