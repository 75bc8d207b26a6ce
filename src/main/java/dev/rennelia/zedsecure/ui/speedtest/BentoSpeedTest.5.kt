/*
 * Lays out a finished or in-progress speed test as Bento-styled rows of stats read from one
 * SpeedTestState. The first row holds the large download and upload figures, the second holds ping
 * and jitter, and a third holds loaded latency.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_download
import dev.rennelia.zedsecure.shared.resources.speedtest_jitter
import dev.rennelia.zedsecure.shared.resources.speedtest_loaded_down
import dev.rennelia.zedsecure.shared.resources.speedtest_loaded_up
import dev.rennelia.zedsecure.shared.resources.speedtest_ping
import dev.rennelia.zedsecure.shared.resources.speedtest_upload
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import org.jetbrains.compose.resources.stringResource

/**
 * Emits its rows one after another with no wrapping container, so how they stack is set by the
 * caller's layout.
 */
@Composable
private fun Results(st: SpeedTestState) {
    val c = Bento.colors
    Row(horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap)) {
        // A null downloadMbps or uploadMbps shows an em dash in place of a number. The equal
        // weight of 1f gives each card half of the row's width.
        BigStat(
            c.blue,
            "↓ " + stringResource(Res.string.speedtest_download),
            st.downloadMbps?.let { mbps(it) } ?: "—",
            "Mbps",
            Modifier.weight(1f),
        )
        BigStat(
            c.violet,
            "↑ " + stringResource(Res.string.speedtest_upload),
            st.uploadMbps?.let { mbps(it) } ?: "—",
            "Mbps",
            Modifier.weight(1f),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap)) {
        SmallStat(stringResource(Res.string.speedtest_ping), st.pingMs, Modifier.weight(1f))
        SmallStat(stringResource(Res.string.speedtest_jitter), st.jitterMs, Modifier.weight(1f))
    }
    // Loaded-latency row is shown only when at least one loaded ping was measured.
    if (st.downLoadedPingMs != null || st.upLoadedPingMs != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap)) {
            // If only one loaded ping exists, both cells still render, and the other receives
            // null.
            SmallStat(stringResource(Res.string.speedtest_loaded_down),
                st.downLoadedPingMs, Modifier.weight(1f))
            SmallStat(stringResource(Res.string.speedtest_loaded_up),
                st.upLoadedPingMs, Modifier.weight(1f))
        }
    }
}
