/*
 * Draws the parts of a speed-test result as bento cards: large headline figures, latency cards, a
 * quality breakdown with one bar per score, a localized grade label, and a card of test details.
 * Each part is a private composable built on BentoCard with the shared mono and display fonts.
 * Callers pass in a Modifier, so the enclosing layout decides the sizes. Data comes from
 * SpeedTestState, SpeedScores and SpeedGrade, and nothing is stored here, so every recomposition
 * redraws from the given values.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.SpeedGrade
import dev.rennelia.zedsecure.data.net.SpeedScores
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_average
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_bad
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_good
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_great
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_poor
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoIpRow
import dev.rennelia.zedsecure.ui.bento.BentoMiniBar
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoTone
import org.jetbrains.compose.resources.stringResource

/**
 * Takes raw milliseconds, which may be null, and leaves all formatting to Bento.latency.
 */
@Composable
private fun SmallStat(caption: String, ms: Double?, modifier: Modifier) {
    val c = Bento.colors
    BentoCard(tone = c.surfaceTone, modifier = modifier, shape = BentoShapes.small(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(caption, fontFamily = Bento.mono, fontWeight = FontWeight.Medium,
            fontSize = 9.sp, letterSpacing = 1.2.sp, color = c.text3)
        // Bento.latency supplies the text, unit and colour together, so only the number takes the
        // latency colour while the unit stays in text3.
        val latency = Bento.latency(ms)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(latency.value, fontFamily = Bento.display, fontWeight = FontWeight.SemiBold,
                fontSize = 24.sp, letterSpacing = (-0.6).sp, color = latency.color)
            Text(latency.unit, fontFamily = Bento.mono, fontSize = 9.sp, color = c.text3)
        }
    }
}

@Composable
private fun Quality(scores: SpeedScores) {
    val c = Bento.colors
    BentoCard(tone = c.stageTone, shape = BentoShapes.card(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("QUALITY BREAKDOWN", fontFamily = Bento.mono, fontWeight = FontWeight.SemiBold,
            fontSize = 9.sp, letterSpacing = 1.5.sp, color = c.text3)
        // Each Triple holds a label, a score and a tone name passed to BentoMiniBar. List order
        // sets the top-to-bottom order of the rows.
        listOf(
            Triple("Speed", scores.speed, "blue"),
            Triple("Latency", scores.latency, "lime"),
            Triple("Stability", scores.stability, "yellow"),
        ).forEach { (label, value, tone) ->
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.Bottom,
                ) {
                    Text(label, fontFamily = Bento.mono, fontWeight = FontWeight.Medium,
                        fontSize = 11.sp, color = c.text2)
                    Text(value.toString(), fontFamily = Bento.display, fontWeight = FontWeight.Bold,
                        fontSize = 14.sp, color = c.text)
                }
                // The score is divided by 100 to give the bar fill, so a score of 75 draws a 0.75
                // bar.
                BentoMiniBar(value = value / 100f, tone = tone, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
