/*
 * Draws the live card for a running speed test from one SpeedTestState snapshot. The header shows
 * the phase label and optional step progress. Below it is a large animated reading, in ms during
 * Ping and Mbps otherwise. Under that, a sparkline plots `samples` scaled against their peak. No
 * state is kept between calls; each recomposition redraws from the snapshot.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_download
import dev.rennelia.zedsecure.shared.resources.speedtest_ping
import dev.rennelia.zedsecure.shared.resources.speedtest_upload
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.bento.LocalBentoColors
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

@Composable
private fun LiveCard(st: SpeedTestState) {
    val c = LocalBentoColors.current
    val pinging = st.phase == SpeedTestPhase.Ping
    val samples = st.samples
    val content by animateColorAsState(c.OnBrand)
    // Animates toward st.current, so the large number glides between updates instead of jumping.
    val shown by animateFloatAsState(st.current.toFloat())

    BentoCard(background = c.BrandGradient, pad = 20.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(
                    when (st.phase) {
                        SpeedTestPhase.Ping -> Res.string.speedtest_ping
                        SpeedTestPhase.Upload -> Res.string.speedtest_upload
                        else -> Res.string.speedtest_download
                    },
                ).uppercase(),
                style = BentoType.caption(), color = content.copy(alpha = .85f),
                modifier = Modifier.weight(1f),
            )
            // The progress text appears only while a step is present, for example the size, then
            // "3/5" for done over count.
            st.step?.let { step ->
                Text(
                    ltrIsolate("${size(step.bytes)} · ${step.done}/${step.count}"),
                    style = BentoType.number(13.sp), color = content.copy(alpha = .85f),
                )
            }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = ltrIsolate(if (pinging) shown.roundToInt().toString() else mbps(shown.toDouble())),
                style = BentoType.number(64.sp), color = content, maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (pinging) "ms" else "Mbps", style = BentoType.title(20.sp), color = content,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }
        if (samples.isNotEmpty()) {
            // The peak is clamped to at least 1, so dividing by it never divides by zero. Small
            // readings are not stretched to full height: samples that all equal 0.4 are drawn at
            // 40% of the range.
            val peak = (samples.maxOrNull() ?: 1f).coerceAtLeast(1f)
            Canvas(modifier = Modifier.fillMaxWidth().height(64.dp)) {
                val w = size.width
                val h = size.height
                val peakV = peak
                val n = samples.size
                // Two or more samples draw a curve; a single sample becomes a flat line across the
                // full width.
                if (n >= 2) {
                    // Points sit in fixed-width cells from the left, so the graph is not stretched.
                    val seamDp = 6f
                    val totalSeams = seamDp * (WeightBudget - 1)
                    // The width is split into WeightBudget equal cells with seamDp gaps between
                    // them. For example, with a budget of 10 and w = 354, the gaps total 54, each
                    // cell is 30 wide, and point i sits at i*36 + 15.
                    val wCell = (w - totalSeams) / WeightBudget
                    data class P(val x: Float, val y: Float)
                    // The y mapping keeps 5% margins top and bottom. With h = 64, a sample at the
                    // peak lands at y = 3.2 and a zero sample at y = 60.8.
                    val pts = List(n) { i -> P(i.toFloat() * (wCell + seamDp) + wCell / 2f, h - (samples[i] / peakV) * h * .9f - h * .05f) }
                    val line = Path().apply {
                        moveTo(pts[0].x, pts[0].y)
                        for (i in 1 until n) {
                            // Both control points sit at the horizontal midpoint, one at the
                            // previous y and one at the current y. Each segment is therefore a
                            // smooth step that never goes beyond its two endpoints.
                            val c1 = Offset((pts[i - 1].x + pts[i].x) / 2f, pts[i - 1].y)
                            cubicTo(c1.x, c1.y, (pts[i - 1].x + pts[i].x) / 2f, pts[i].y, pts[i].x, pts[i].y)
                        }
                    }
                    // The curve is closed down to the bottom edge so the fill, fading to
                    // transparent, sits under the line only.
                    val area = Path().apply { addPath(line); lineTo(pts.last().x, h); lineTo(pts.first().x, h); close() }
                    drawPath(area, Brush.verticalGradient(listOf(content.copy(alpha = .50f), Color.Transparent)))
                    drawPath(line, content, style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    // The dot marks the newest sample.
                    pts.last().let { drawCircle(content, 4.dp.toPx(), center = Offset(it.x, it.y)) }
                } else {
                    drawLine(content, Offset(0f, h - (samples[0] / peakV) * h * .9f - h * .05f), Offset(w, h - (samples[0] / peakV) * h * .9f - h * .05f), strokeWidth = 1.8f)
                }
            }
        }

    }
}
