/*
 * Renders two rows of speed-test status pills from a SpeedTestState. One row names the route the
 * test ran over and the server colo and city, and the other shows progress through ping, download
 * and upload. Both rows take their colors from Bento.colors and build every chip with BentoPill.
 * The phase row works out which phases are finished from where the current phase sits in a fixed
 * order.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_download
import dev.rennelia.zedsecure.shared.resources.speedtest_ping
import dev.rennelia.zedsecure.shared.resources.speedtest_upload
import dev.rennelia.zedsecure.shared.resources.speedtest_via_default_route
import dev.rennelia.zedsecure.shared.resources.speedtest_via_direct
import dev.rennelia.zedsecure.shared.resources.speedtest_via_tunnel
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

/**
 * The route label the test ran over. A direct route gets the warning dot. When the
 * server location is known, a second pill shows its colo and city.
 */
@Composable
private fun RouteRow(st: SpeedTestState, connected: Boolean, viaDefaultRoute: Boolean) {
    val c = Bento.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BentoPill(
            text = stringResource(
                when {
                    // viaDefaultRoute is checked first, so it decides the label even when
                    // connected is true. The pill colors still depend only on connected.
                    viaDefaultRoute -> Res.string.speedtest_via_default_route
                    connected -> Res.string.speedtest_via_tunnel
                    else -> Res.string.speedtest_via_direct
                },
            ),
            bg = if (connected) c.lime else c.surface2,
            fg = if (connected) c.onLime else c.ink,
            dot = if (connected) c.stage else c.bad,
        )
        val meta = st.meta
        // The second pill appears only when both meta and colo are non-null. listOfNotNull drops a
        // null coloCity, so the text is either the colo alone or the colo and city joined by " ·
        // ".
        meta?.colo?.let { colo ->
            BentoPill(
                text = listOfNotNull(colo, meta.coloCity).joinToString(" · "),
                bg = c.surface2,
                fg = c.ink,
                mono = true,
            )
        }
    }
}

/** Three sequential pills for ping, download and upload. Finished phases get a check
 * mark and the current one is highlighted. */
@Composable
private fun PhaseChips(st: SpeedTestState) {
    val c = Bento.colors
    val order = listOf(SpeedTestPhase.Ping, SpeedTestPhase.Download, SpeedTestPhase.Upload)
    // indexOf returns -1 for any phase not in order, such as Done. With -1, no chip is highlighted
    // as current.
    val at = order.indexOf(st.phase)
    val finished = st.phase == SpeedTestPhase.Done
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        order.forEachIndexed { i, phase ->
            val done = finished || (at >= 0 && i < at)
            val now = (i == at)
            val label = when (phase) {
                SpeedTestPhase.Ping -> stringResource(Res.string.speedtest_ping) +
                    (st.pingMs?.let { " · ${ltrIsolate("${it.roundToInt()} ms")}" }.orEmpty())
                SpeedTestPhase.Download -> stringResource(Res.string.speedtest_download)
                else -> stringResource(Res.string.speedtest_upload)
            }
            BentoPill(
                text = (if (done) "✓ " else "") + label,
                bg = when { now -> c.lime; done -> c.surface2; else -> c.surface },
                fg = when { now -> c.onLime; done -> c.ink; else -> c.muted },
                dot = if (now) c.onLime else null,
            )
        }
    }
}
