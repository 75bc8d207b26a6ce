/*
 * Renders parts of a speed-test card: an action pill whose click handler, colours and label follow
 * the running and hasResults flags of SpeedTestState, plus text formatters for rates, byte counts
 * and durations, and a canvas helper that draws recent samples as bars. The formatters use
 * Locale.ROOT, so decimals always use a dot whatever the device locale.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoColors
import java.util.Locale
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ActionPill(
    st: SpeedTestState,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val c = Bento.colors
    val running = st.running
    // While running the button stops the test, otherwise it (re)starts it.
    val onClick: () -> Unit = remember(running, onStart, onStop) {
        { if (running) onStop() else onStart() }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(29.dp))
            .background(if (running) c.surface2 else c.lime)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Running is checked first, so a test that is running with earlier results still shows the
        // stop label.
        val label = when {
            running -> stringResource(Res.string.speedtest_stop)
            st.hasResults -> stringResource(Res.string.speedtest_restart)
            else -> stringResource(Res.string.speedtest_start)
        }
        Text(
            label,
            color = if (running) c.ink else c.onLime,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Fewer decimals as the rate grows: 123.6 gives "124", 12.34 gives "12.3", 3.456 gives "3.46".
 */
private fun mbps(v: Double): String = when {
    v >= 100 -> v.roundToInt().toString()
    v >= 10 -> String.format(Locale.ROOT, "%.1f", v)
    else -> String.format(Locale.ROOT, "%.2f", v)
}

/**
 * Integer division truncates: 1_500_000 gives "1 MB" and 999_999 gives "999 KB".
 */
private fun size(bytes: Long): String =
    if (bytes >= 1_000_000) "${bytes / 1_000_000} MB" else "${bytes / 1_000} KB"

/**
 * Decimal megabytes with one digit, so 2_500_000 gives "2.5".
 */
private fun mb(bytes: Long): String = String.format(Locale.ROOT, "%.1f", bytes / 1_000_000.0)

/**
 * Truncates to whole seconds, so 1_999 ms gives "1 s".
 */
private fun seconds(ms: Long): String = "${ms / 1_000} s"

// Draws the latest samples as rounded bars scaled to the peak; the newest bar is highlighted.
private fun DrawScope.drawLiveBars(samples: List<Float>, peak: Float, c: BentoColors, content: Color) {
    val shownBars = samples.takeLast(28)
    val gap = 4.dp.toPx()
    // Width left after the gaps is split evenly: 300 px across 28 bars with 8 px gaps gives (300 -
    // 216) / 28 = 3 px, and never less than 2 px.
    val bar = ((size.width - gap * (shownBars.size - 1)) / shownBars.size).coerceAtLeast(2f)
    shownBars.forEachIndexed { i, v ->
        val h = (v / peak * size.height).coerceAtLeast(6.dp.toPx())
        drawRoundRect(
            color = if (i == shownBars.lastIndex) c.lime else content.copy(alpha = 0.42f),
            topLeft = Offset(i * (bar + gap), size.height - h),
            size = Size(bar, h),
            cornerRadius = CornerRadius(bar / 2f, bar / 2f),
        )
    }
}
