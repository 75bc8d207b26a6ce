/*
 * Draws one fixed-height row of a glass-styled card. It puts a label on the left and, at the right
 * edge, a loading skeleton, a dash, or the value with an optional flag badge.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.ui.bento.BentoFlag

// A single labelled card row that shows a value with an optional flag, a
// loading skeleton, or a dash when there is no value.
@Composable
private fun CardLine(label: String, value: String?, loading: Boolean, animate: Boolean, divider: Boolean, flag: String? = null) {
    val c = Glass.colors
    // The divider modifier comes before the horizontal padding in the chain, so it gets the full,
    // unpadded row bounds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .then(if (divider) Modifier.hairline(c.separator) else Modifier)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.label2, style = GlassType.subhead(), maxLines = 1)
        // The weighted spacer takes all leftover width, so the trailing content sits against the
        // right edge however short the label is.
        Spacer(Modifier.weight(1f))
        // Branch order matters: loading wins even when a value is present, and only after that
        // does a null value show a dash.
        when {
            loading -> Skeleton(animate)
            value == null ->
                Text("—", color = c.label3, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
            else -> Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                // The flag badge sits just left of the value.
                if (flag != null) BentoFlag(flag, size = 16.dp, corner = 8.dp, fill = c.fill2, letterColor = c.label)
                // The value is capped at one line with an ellipsis, so long text cannot make the
                // 38dp row taller.
                Text(
                    value,
                    color = c.label,
                    style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
