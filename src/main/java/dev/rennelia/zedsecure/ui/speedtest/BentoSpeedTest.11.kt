/*
 * Renders two pieces of speed-test card content as extensions on ColumnScope, so a caller places
 * them inside its own Column. One draws a row of byte-size chips, each coloured by how it compares
 * with the size now in progress. The other stacks a caption, a large number and its unit in one
 * tone's colours.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.speedtest_steps
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoTone
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.stringResource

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
