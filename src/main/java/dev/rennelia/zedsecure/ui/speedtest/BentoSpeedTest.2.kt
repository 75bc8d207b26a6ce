/*
 * Renders the speed test screen from one SpeedTestState snapshot and a few connection flags. It
 * runs no test itself: starting, stopping and the save-data toggle are passed up through the
 * callbacks. The header and the outer column share a single scroll state. The inner body is a
 * fixed stack of cards drawn in the order written here.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.data.net.SpeedTestState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_data_full
import dev.rennelia.zedsecure.shared.resources.speedtest_data_used
import dev.rennelia.zedsecure.shared.resources.speedtest_not_connected
import dev.rennelia.zedsecure.shared.resources.speedtest_subtitle
import dev.rennelia.zedsecure.shared.resources.speedtest_title
import dev.rennelia.zedsecure.shared.resources.speedtest_unsupported_dns
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.settings.SettingsArts
import dev.rennelia.zedsecure.ui.settings.SettingsHeader
import org.jetbrains.compose.resources.stringResource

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
        verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap),
    ) {
        Spacer(Modifier.height(8.dp))
        SettingsHeader(
            title = stringResource(Res.string.speedtest_title),
            subtitle = stringResource(Res.string.speedtest_subtitle),
            spec = SettingsArts.speedTest,
            scroll = scroll,
        )
        Column(
            Modifier.padding(horizontal = BentoMetrics.gutter),
            verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap),
        ) {
            // When unsupported is true, only this message is shown and none of the controls
            // appear, so onStart and onStop cannot be reached from this screen.
            if (unsupported) {
                Text(
                    stringResource(Res.string.speedtest_unsupported_dns),
                    color = c.muted,
                    style = BentoType.body,
                )
            } else {
                RouteRow(st, connected, viaDefaultRoute)
                // Being disconnected only adds this note; the cards and the action pill below are
                // still shown.
                if (!connected) Text(stringResource(Res.string.speedtest_not_connected), color = c.muted, style = BentoType.body)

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
                val summary = if (st.bytesUsed > 0)
                    // Taken only when bytesUsed is positive, so a fresh screen with zero bytes
                    // shows the speedtest_data_full text instead.
                    stringResource(Res.string.speedtest_data_used, mb(st.bytesUsed)) +
                        " · " + ltrIsolate(seconds(st.elapsedMs))
                else stringResource(Res.string.speedtest_data_full)
                Text(summary, modifier = Modifier.padding(horizontal = 6.dp), color = c.muted,
                    style = BentoType.body.copy(fontSize = 12.5.sp))
                // Trailing space below the summary at the end of the scrolling content.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}
