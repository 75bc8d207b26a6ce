/*
 * Draws two speed-test cards from one SpeedTestState: a live card with the current throughput and
 * a sparkline, and a row of chips for the chunk sizes. Both are computed from the state passed in
 * and hold none of their own. Colours and the shown number animate, so changes between
 * recompositions ease in rather than jump. The chunk row only compares each size with the current
 * step's byte count.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoTone

@Composable
private fun LiveCard(st: SpeedTestState) {
    val c = Bento.colors
    // Upload is violet and Download is blue. Every other phase, Ping included, uses stageTone.
    val liveTone = when (st.phase) {
        SpeedTestPhase.Upload -> c.violet
        SpeedTestPhase.Download -> c.blue
        else -> c.stageTone
    }
    // Background and ink animate separately, so a phase change cross-fades both toward the new
    // tone.
    val liveBg by animateColorAsState(liveTone.container, label = "live-bg")
    val liveFg by animateColorAsState(liveTone.content, label = "live-ink")
    val isPing = st.phase == SpeedTestPhase.Ping
    // A running test shows the live rate. A finished test shows the final download figure, for
    // example 87 for a downloadMbps of 87. With neither, it shows 0.
    val rawValue = when {
        st.running -> st.liveMbps
        st.downloadMbps != null -> st.downloadMbps.toDouble()
        else -> 0.0
    }
    val value by animateFloatAsState(rawValue.toFloat(), label = "live-value")
    // Upload samples appear only during the Upload phase. In every other phase, including after
    // the test ends, the line uses download samples.
    val samples = (if (st.phase == SpeedTestPhase.Upload) st.upSamples else st.downSamples).map { it.mbps.toFloat() }

    BentoCard(tone = BentoTone(liveBg, liveFg), shape = BentoShapes.card(),
        shatter = MaterialShapes.slanted, minHeight = 180.dp,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SshLabel("live reading", color = liveFg.copy(alpha = 0.85f))
        // During ping there is no meaningful Mbps, so a fixed label replaces the number.
        if (isPing) {
            Text("PING", style = BentoPalette.standard.displayL, color = liveFg)
        } else {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(MbpsGlyph.format(value.toDouble()), style = BentoPalette.standard.displayXL, color = liveFg)
                Text("MBPS", style = BentoPalette.standard.displayL,
                    color = liveFg.copy(alpha = 0.85f), modifier = Modifier.padding(bottom = 8.dp))
            }
        }
        LiveSparkline(samples, c, liveFg)
        Text(st.status, style = BentoPalette.standard.mono, color = liveFg)
    }
}

