/*
 * The Bento speed test page: BentoSpeedTestLayout and every card, pill and formatter it stacks,
 * kept in one file so their private helpers meet.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.SpeedGrade
import dev.rennelia.zedsecure.data.net.SpeedMeta
import dev.rennelia.zedsecure.data.net.SpeedScores
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.map_ip
import dev.rennelia.zedsecure.shared.resources.map_network
import dev.rennelia.zedsecure.shared.resources.speedtest_data_full
import dev.rennelia.zedsecure.shared.resources.speedtest_data_used
import dev.rennelia.zedsecure.shared.resources.speedtest_download
import dev.rennelia.zedsecure.shared.resources.speedtest_gaming
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_average
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_bad
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_good
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_great
import dev.rennelia.zedsecure.shared.resources.speedtest_grade_poor
import dev.rennelia.zedsecure.shared.resources.speedtest_jitter
import dev.rennelia.zedsecure.shared.resources.speedtest_loaded_down
import dev.rennelia.zedsecure.shared.resources.speedtest_loaded_up
import dev.rennelia.zedsecure.shared.resources.speedtest_not_connected
import dev.rennelia.zedsecure.shared.resources.speedtest_ping
import dev.rennelia.zedsecure.shared.resources.speedtest_quality
import dev.rennelia.zedsecure.shared.resources.speedtest_restart
import dev.rennelia.zedsecure.shared.resources.speedtest_rtc
import dev.rennelia.zedsecure.shared.resources.speedtest_save_data
import dev.rennelia.zedsecure.shared.resources.speedtest_save_data_sum
import dev.rennelia.zedsecure.shared.resources.speedtest_server
import dev.rennelia.zedsecure.shared.resources.speedtest_start
import dev.rennelia.zedsecure.shared.resources.speedtest_steps
import dev.rennelia.zedsecure.shared.resources.speedtest_stop
import dev.rennelia.zedsecure.shared.resources.speedtest_streaming
import dev.rennelia.zedsecure.shared.resources.speedtest_subtitle
import dev.rennelia.zedsecure.shared.resources.speedtest_title
import dev.rennelia.zedsecure.shared.resources.speedtest_unsupported_dns
import dev.rennelia.zedsecure.shared.resources.speedtest_upload
import dev.rennelia.zedsecure.shared.resources.speedtest_via_default_route
import dev.rennelia.zedsecure.shared.resources.speedtest_via_direct
import dev.rennelia.zedsecure.shared.resources.speedtest_via_tunnel
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoTone
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.settings.SettingsArts
import dev.rennelia.zedsecure.ui.settings.SettingsHeader
import java.util.Locale
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

/**
 * Five sizes in ascending order, from 100,000 up to 100,000,000.
 */
private val STEP_SIZES = listOf(100_000L, 1_000_000L, 10_000_000L, 25_000_000L, 100_000_000L)

/*
 * Renders the speed test screen from one SpeedTestState snapshot and a few connection flags. It
 * runs no test itself: starting, stopping and the save-data toggle are passed up through the
 * callbacks. The header and the outer column share a single scroll state. The inner body is a
 * fixed stack of cards drawn in the order written here.
 */
// Layout of the speed test screen: a scrolling column with a header and a body that
// switches between the unsupported message and the full test controls.
@Composable
fun BentoSpeedTestLayout(
    st: SpeedTestState,
    contentPadding: PaddingValues,
    modifier: Modifier,
    connected: Boolean,
    viaDefaultRoute: Boolean,
    unsupported: Boolean,
    saveData: Boolean,
    onSaveData: (Boolean) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val c = Bento.colors
    // The same remembered scroll state drives the column and is handed to SettingsHeader, so both
    // work from one scroll position across recompositions.
    val scroll = rememberScrollState()

    Column(
        modifier
            .fillMaxSize()
            .background(c.ground)
            .appVerticalScroll(scroll, contentPadding)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap()),
    ) {
        Spacer(Modifier.height(8.dp))
        SettingsHeader(
            title = stringResource(Res.string.speedtest_title),
            subtitle = stringResource(Res.string.speedtest_subtitle),
            art = SettingsArts.speedTest,
            scroll = scroll,
        )
        Column(
            Modifier.padding(horizontal = BentoMetrics.gutter),
            verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap()),
        ) {
            // When unsupported is true, only this message is shown and none of the controls
            // appear, so onStart and onStop cannot be reached from this screen.
            if (unsupported) {
                Text(
                    stringResource(Res.string.speedtest_unsupported_dns),
                    color = c.muted,
                    style = BentoType.body(),
                )
            } else {
                RouteRow(st, connected, viaDefaultRoute)
                // Being disconnected only adds this note; the cards and the action pill below are
                // still shown.
                if (!connected) Text(stringResource(Res.string.speedtest_not_connected), color = c.muted, style = BentoType.body())

                PhaseChips(st)
                LiveCard(st)
                // StepTrack shows while a test runs and stays after it ends as Done or Stopped; in
                // any other phase that is not running, it is hidden.
                if (st.running || st.phase == SpeedTestPhase.Done || st.phase == SpeedTestPhase.Stopped) {
                    StepTrack(st)
                }
                // Results and Quality are gated separately: a run with results but null scores
                // shows Results without Quality.
                if (st.hasResults) Results(st)
                st.scores?.let { Quality(it) }
                MetaCard(st)
                // SaveDataRow receives !st.running, which is false for the whole time a test is
                // running.
                SaveDataRow(saveData, !st.running, onSaveData)
                // The state and both callbacks go to ActionPill, so it chooses between onStart and
                // onStop.
                ActionPill(st, onStart, onStop)

                // Data used and elapsed time once bytes were transferred, otherwise a data-usage note.
                val summary = if (st.dataUsedBytes > 0)
                    // Taken only when bytesUsed is positive, so a fresh screen with zero bytes
                    // shows the speedtest_data_full text instead.
                    stringResource(Res.string.speedtest_data_used, mb(st.dataUsedBytes)) +
                        " · " + ltrIsolate(seconds(st.durationMs))
                else stringResource(Res.string.speedtest_data_full)
                Text(summary, modifier = Modifier.padding(horizontal = 6.dp), color = c.muted,
                    style = BentoType.body().copy(fontSize = 12.5.sp))
                // Trailing space below the summary at the end of the scrolling content.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/*
 * Renders two rows of speed-test status pills from a SpeedTestState. One row names the route the
 * test ran over and the server colo and city, and the other shows progress through ping, download
 * and upload. Both rows take their colors from Bento.colors and build every chip with BentoPill.
 * The phase row works out which phases are finished from where the current phase sits in a fixed
 * order.
 */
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

/*
 * Draws two speed-test cards from one SpeedTestState: a live card with the current throughput and
 * a sparkline, and a row of chips for the chunk sizes. Both are computed from the state passed in
 * and hold none of their own. Colours and the shown number animate, so changes between
 * recompositions ease in rather than jump. The chunk row only compares each size with the current
 * step's byte count.
 */
@Composable
private fun StepTrack(st: SpeedTestState) {
    val c = Bento.colors
    // The current step's upload flag decides the direction. With no step, the phase decides it.
    val up = st.liveStep?.upload ?: (st.phase == SpeedTestPhase.Upload)
    // Uploads cap the 100 MB step at 50 MB.
    val sizes = if (up) STEP_SIZES.map { if (it == 100_000_000L) 50_000_000L else it } else STEP_SIZES
    val current = st.liveStep?.bytes
    BentoCard(tone = c.surfaceTone, shape = BentoShapes.small(), contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        stepTrackBody(c, sizes, current)
    }
}

/*
 * Lays out a finished or in-progress speed test as Bento-styled rows of stats read from one
 * SpeedTestState. The first row holds the large download and upload figures, the second holds ping
 * and jitter, and a third holds loaded latency.
 */
/**
 * Emits its rows one after another with no wrapping container, so how they stack is set by the
 * caller's layout.
 */
@Composable
private fun Results(st: SpeedTestState) {
    val c = Bento.colors
    Row(horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap())) {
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
    Row(horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap())) {
        SmallStat(stringResource(Res.string.speedtest_ping), st.pingMs, Modifier.weight(1f))
        SmallStat(stringResource(Res.string.speedtest_jitter), st.jitterMs, Modifier.weight(1f))
    }
    // Loaded-latency row is shown only when at least one loaded ping was measured.
    if (st.downLoadedPingMs != null || st.upLoadedPingMs != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap())) {
            // If only one loaded ping exists, both cells still render, and the other receives
            // null.
            SmallStat(stringResource(Res.string.speedtest_loaded_down),
                st.downLoadedPingMs, Modifier.weight(1f))
            SmallStat(stringResource(Res.string.speedtest_loaded_up),
                st.upLoadedPingMs, Modifier.weight(1f))
        }
    }
}

/*
 * Draws the parts of a speed-test result as bento cards: large headline figures, latency cards, a
 * quality breakdown with one bar per score, a localized grade label, and a card of test details.
 * Each part is a private composable built on BentoCard with the shared mono and display fonts.
 * Callers pass in a Modifier, so the enclosing layout decides the sizes. Data comes from
 * SpeedTestState, SpeedScores and SpeedGrade, and nothing is stored here, so every recomposition
 * redraws from the given values.
 */
/**
 * Caption, value and unit arrive already formatted as strings. The tone sets the card colours and
 * the foreground colour, and the caption and unit are dimmed to 80% and 70% alpha of that
 * foreground.
 */
@Composable
private fun BigStat(tone: BentoTone, caption: String, value: String, unit: String, modifier: Modifier) {
    BentoCard(tone = tone, modifier = modifier, shape = BentoShapes.small(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        bigStatBody(tone, caption, value, unit)
    }
}

/**
 * Lower-case because it returns a String rather than drawing UI. It must still be composable,
 * since stringResource resolves the string inside composition.
 */
@Composable
internal fun gradeLabel(grade: SpeedGrade?): String = when (grade) {
    // A missing grade shows a fixed dash, which is not a string resource and so is the same in
    // every locale.
    null -> "—"
    SpeedGrade.BAD -> stringResource(Res.string.speedtest_grade_bad)
    SpeedGrade.POOR -> stringResource(Res.string.speedtest_grade_poor)
    SpeedGrade.AVERAGE -> stringResource(Res.string.speedtest_grade_average)
    SpeedGrade.GOOD -> stringResource(Res.string.speedtest_grade_good)
    SpeedGrade.GREAT -> stringResource(Res.string.speedtest_grade_great)
}

@Composable
private fun MetaCard(st: SpeedTestState) {
    val c = Bento.colors
    // With no metadata the function returns before BentoCard, so no empty card appears.
    val meta = st.meta ?: return
    BentoCard(tone = c.surfaceTone, shape = BentoShapes.small(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("TEST INFO", style = BentoType.caption(), color = c.muted)
        MetaCardBody(meta)
    }
}

/*
 * Renders one labeled row, with a muted caption beside a value styled as a number, splitting the
 * row's width between them 40/60.
 */
@Composable
private fun MetaRow(caption: String, value: String) {
    val c = Bento.colors
    // The weights 0.4 and 0.6 sum to 1, so the caption's width stays fixed whatever the length of
    // the value.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = caption, color = c.muted, style = BentoType.body(),
            modifier = Modifier.weight(0.4f),
        )
        // The value is capped at two lines, with an ellipsis cutting longer text.
        Text(
            text = ltrIsolate(value),
            color = c.ink, style = BentoType.number(14.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2, modifier = Modifier.weight(0.6f),
        )
    }
}

/*
 * Renders a full-width toggle row with a title and summary on the left and a Switch on the right.
 * The caller owns the saveData state and the row only reports changes through onChange. Both
 * tapping the row and flipping the Switch go through that callback, and enabled turns both off
 * together.
 */
/** "Save Data" option rendered as a tappable surface row with a Switch. */
@Composable
private fun SaveDataRow(saveData: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    val c = Bento.colors
    // clip comes before background so the surface fill follows the small shape. Padding comes
    // after clickable, so the padded area is part of the touch target. A tap sends the inverse of
    // the current value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BentoShapes.small())
            .background(c.surface)
            .clickable(enabled = enabled, role = Role.Switch) { onChange(!saveData) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all leftover width, so the Switch keeps its natural size at
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(Res.string.speedtest_save_data), style = MaterialTheme.typography.bodyLargeEmphasized, color = c.ink)
            Text(stringResource(Res.string.speedtest_save_data_sum, "150"), color = c.muted, style = BentoType.body().copy(fontSize = 12.5.sp))
        }
        // onChange is passed straight through, so the Switch reports its new checked value itself.
        Switch(
            checked = saveData, onCheckedChange = onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = c.onLime, checkedTrackColor = c.lime),
        )
    }
}

/*
 * Renders parts of a speed-test card: an action pill whose click handler, colours and label follow
 * the running and hasResults flags of SpeedTestState, plus text formatters for rates, byte counts
 * and durations, and a canvas helper that draws recent samples as bars. The formatters use
 * Locale.ROOT, so decimals always use a dot whatever the device locale.
 */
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
internal fun mbps(v: Double): String = when {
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
internal fun mb(bytes: Long): String = String.format(Locale.ROOT, "%.1f", bytes / 1_000_000.0)

/**
 * Truncates to whole seconds, so 1_999 ms gives "1 s".
 */
internal fun seconds(ms: Long): String = "${ms / 1_000} s"

// Draws the latest samples as rounded bars scaled to the peak; the newest bar is highlighted.
private fun DrawScope.drawLiveBars(samples: List<Float>, peak: Float, c: BentoColors, content: Color) {
    val shownBars = samples.takeLast(LiveCells)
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

/*
 * Draws the live card for a running speed test from one SpeedTestState snapshot. The header shows
 * the phase label and optional step progress. Below it is a large animated reading, in ms during
 * Ping and Mbps otherwise. Under that, a sparkline plots `samples` scaled against their peak. No
 * state is kept between calls; each recomposition redraws from the snapshot.
 */
/** Cells of the live sparkline: the newest samples of the running direction, as many as the live bars show. */
private const val LiveCells = 28

@Composable
private fun LiveCard(st: SpeedTestState) {
    val c = Bento.colors
    val pinging = st.phase == SpeedTestPhase.Ping
    val samples = (if (st.phase == SpeedTestPhase.Upload) st.upSamples else st.downSamples).map { it.mbps.toFloat() }.takeLast(LiveCells)
    val content by animateColorAsState(c.onStage)
    // Animates toward st.liveMbps, so the large number glides between updates instead of jumping.
    val shown by animateFloatAsState(st.liveMbps.toFloat())

    BentoCard(tone = c.stageTone, contentPadding = PaddingValues(20.dp)) {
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
            st.liveStep?.let { step ->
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
                val n = samples.size
                // Two or more samples draw a curve; a single sample becomes a flat line across the
                // full width.
                if (n >= 2) {
                    // Points sit in fixed-width cells from the left, so the graph is not stretched.
                    val seamPx = 6f
                    val totalSeams = seamPx * (LiveCells - 1)
                    // The width is split into LiveCells equal cells with seamPx gaps between
                    // them. For example, with 10 cells and w = 354, the gaps total 54, each
                    // cell is 30 wide, and point i sits at i*36 + 15.
                    val wCell = (w - totalSeams) / LiveCells
                    data class P(val x: Float, val y: Float)
                    // The y mapping keeps 5% margins top and bottom. With h = 64, a sample at the
                    // peak lands at y = 3.2 and a zero sample at y = 60.8.
                    val pts = List(n) { i -> P(i.toFloat() * (wCell + seamPx) + wCell / 2f, h - (samples[i] / peak) * h * .9f - h * .05f) }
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
                    drawLine(content, Offset(0f, h - (samples[0] / peak) * h * .9f - h * .05f), Offset(w, h - (samples[0] / peak) * h * .9f - h * .05f), strokeWidth = 1.8f)
                }
            }
        }

    }
}

/*
 * Renders two pieces of speed-test card content as extensions on ColumnScope, so a caller places
 * them inside its own Column. One draws a row of byte-size chips, each coloured by how it compares
 * with the size now in progress. The other stacks a caption, a large number and its unit in one
 * tone's colours.
 */
@Composable
private fun ColumnScope.stepTrackBody(colors: BentoColors, sizes: List<Long>, current: Long?) {
    Text(
        stringResource(Res.string.speedtest_steps),
        color = colors.muted,
        style = BentoType.caption(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        sizes.forEach { bytes ->
            val active = current == bytes
            // A chip counts as passed by its value, not its position in the list. So if current is
            // not in sizes, every smaller size is still passed and no chip is active.
            val passed = current != null && bytes < current
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            when {
                                // Each background colour pairs with the text colour of the same
                                // branch below, so active and passed chips stay readable.
                                active -> colors.lime
                                passed -> colors.cyan.container
                                else -> colors.surface2
                            },
                        )
                        .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label is isolated left-to-right so the number and its unit keep their order
                // in right-to-left layouts.
                Text(
                    ltrIsolate(size(bytes)),
                    color =
                        when {
                            active -> colors.onLime
                            passed -> colors.cyan.content
                            else -> colors.muted
                        },
                    maxLines = 1,
                    style = BentoType.number(12.sp),
                )
            }
        }
    }
}
@Composable
private fun ColumnScope.bigStatBody(tone: BentoTone, caption: String, value: String, unit: String) {
    Text(caption, color = tone.content.copy(alpha = 0.85f), maxLines = 1, style = BentoType.caption())
    // Keep the number left-to-right.
    Text(
        ltrIsolate(value),
        color = tone.content,
        maxLines = 1,
        style = BentoType.number(36.sp),
    )
    Text(unit, color = tone.content.copy(alpha = 0.85f), style = BentoType.body())
}

/*
 * Draws speed-test result cards in the Bento style: a small card for one latency value and an
 * experience-quality card with one graded row per use case. Both read colors from LocalBentoColors
 * and wrap their content in BentoCard. In the quality card, each grade's ordinal decides how many
 * of five pips are lit.
 */
/** A small labelled stat card; a null `ms` shows "—". */
@Composable
private fun SmallStat(caption: String, ms: Double?, modifier: Modifier) {
    val c = Bento.colors
    BentoCard(modifier = modifier) {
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
    val c = Bento.colors
    BentoCard(tone = c.stageTone) {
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

/*
 * Renders the server, IP and network rows of the speed test meta card from one SpeedMeta, skipping
 * the IP and network rows when they have no data.
 */
// This file is one excerpt of the BentoSpeedTest file. It holds the body of the
// meta card's network details, which builds the server, IP and network rows.
// Members used here but declared elsewhere in the file:
//   @Composable private fun MetaRow(caption: String, value: String)
@Composable
private fun ColumnScope.MetaCardBody(meta: SpeedMeta) {
    // The server row always appears, and a dash stands in when colo and city are both null.
    MetaRow(
        stringResource(Res.string.speedtest_server),
        listOfNotNull(meta.colo, meta.coloCity).joinToString(" · ").ifBlank { "—" },
    )
    // The IP row is left out when clientIp is null.
    meta.clientIp?.let { MetaRow(stringResource(Res.string.map_ip), it) }
    // An asn of 13335 becomes "AS13335".
    val asn = meta.asn?.let { "AS$it" }
    // The row is skipped only when the joined text is blank.
    listOfNotNull(meta.network, asn).joinToString(" · ")
        .takeIf { it.isNotBlank() }
        ?.let { MetaRow(stringResource(Res.string.map_network), it) }
}
