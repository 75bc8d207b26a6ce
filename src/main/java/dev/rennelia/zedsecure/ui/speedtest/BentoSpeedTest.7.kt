/*
 * Renders one labeled row, with a muted caption beside a value styled as a number, splitting the
 * row's width between them 40/60.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate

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
            color = c.ink, style = BentoType.number(fontSize = 14.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2, modifier = Modifier.weight(0.6f),
        )
    }
}
