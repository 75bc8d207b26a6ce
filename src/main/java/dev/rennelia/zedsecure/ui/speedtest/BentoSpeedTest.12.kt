/*
 * Draws speed-test result cards in the Bento style: a small card for one latency value and an
 * experience-quality card with one graded row per use case. Both read colors from LocalBentoColors
 * and wrap their content in BentoCard. In the quality card, each grade's ordinal decides how many
 * of five pips are lit.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.SpeedScores
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_gaming
import dev.rennelia.zedsecure.shared.resources.speedtest_quality
import dev.rennelia.zedsecure.shared.resources.speedtest_rtc
import dev.rennelia.zedsecure.shared.resources.speedtest_streaming
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.bento.LocalBentoColors
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/** A small labelled stat card; a null `ms` shows "—". */
@Composable
private fun SmallStat(caption: String, ms: Double?, modifier: Modifier) {
    val c = LocalBentoColors.current
    BentoCard(modifier) {
        Text(caption, style = BentoType.body().copy(fontSize = 12.5.sp), color = c.muted,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Locale.ROOT keeps the decimal separator a dot on every device locale, so 12.345 always
        // shows as "12.3 ms".
        Text(ltrIsolate(ms?.let { String.format(Locale.ROOT, "%.1f ms", it) } ?: "—"), style = BentoType.number(22.sp), color = c.ink,
            maxLines = 1)
    }
}

/** "Experience quality" — one quality bar per use case, 5 pips + the grade label. */
@Composable
private fun Quality(scores: SpeedScores) {
    val c = LocalBentoColors.current
    BentoCard {
        Text(stringResource(Res.string.speedtest_quality).uppercase(), style = BentoType.caption(), color = c.onStage.copy(alpha = 0.85f))
        // List order fixes the on-screen row order: streaming, gaming, then real-time
        // communication.
        val rows = listOf(
            stringResource(Res.string.speedtest_streaming) to scores.streaming,
            stringResource(Res.string.speedtest_gaming) to scores.gaming,
            stringResource(Res.string.speedtest_rtc) to scores.rtc,
        )
        rows.forEach { (label, grade) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 118dp label width lines up every row's pips at the same horizontal
                // start.
                Text(label, modifier = Modifier.width(118.dp), style = BentoType.body(), color = c.onStage,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Weight 1 gives the pips whatever width remains after the 118dp label, 10dp
                // spacer and 64dp grade label.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    val filled = grade?.ordinal ?: -1   // pips lit up to the grade's rank, none when ungraded
                    // With ordinal 2, pips 0–2 light, three of five. Ordinal 0 still lights one
                    // pip, and null lights none.
                    repeat(5) { i ->
                        val lit = i <= filled
                        // Every pip has equal weight, so the five split the pip row evenly.
                        Box(
                            Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(5.dp))
                                .background(if (lit) c.lime else c.chipOnStage),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The fixed 64dp width keeps the pip rows the same length whatever grade text is
                // shown.
                Text(gradeLabel(grade), modifier = Modifier.width(64.dp), style = BentoType.title(14.sp), color = c.lime,
                    maxLines = 1)
            }
        }
    }
}
