/*
 * Builds the cards of an IP details page from one IpDetails value: a hero card with the country
 * pill, address, ISP and ASN; a row of two location and timezone tiles; and a coral warning that
 * appears only when the geolocated zone's current UTC offset differs from the device's. The hero
 * and location composables depend only on their argument. TimezoneNote also reads the device zone
 * once and the current time on every composition.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_country
import dev.rennelia.zedsecure.shared.resources.ipd_timezone
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoType
import java.util.TimeZone
import org.jetbrains.compose.resources.stringResource

/** Hero card on the stage tone. */
@Composable
private fun Hero(details: IpDetails) {
    val c = Bento.colors
    BentoCard(
        contentPadding = PaddingValues(18.dp, 16.dp),
        tone = c.stageTone,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 48dp square, clipped to the inner shape, keeps the pill the same size for
            // any country code, with the code centred in it.
            Box(Modifier.size(48.dp).clip(BentoShapes.inner).background(c.accentTint), Alignment.Center) {
                Text(pillText(details.countryCode), style = BentoType.Mono, fontWeight = FontWeight.Bold, color = c.accent)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the country name whatever width is left after the pill and spacer,
            // so a long name takes the space without squeezing the pill.
            Text(
                "🌐  ${details.countryName}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
                color = c.ink,
                modifier = Modifier.weight(1f),
            )
        }
        Text(details.ip, style = BentoType.Mono, fontWeight = FontWeight.Medium, color = c.ink)
        // isp and asn are optional: a null value emits no Text, so the card shrinks instead of
        // showing a blank line, and long values are cut to one ellipsized line.
        details.isp?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.muted, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        details.asn?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = c.dim, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** Two equal-height tiles: country and timezone. */
@Composable
private fun LocationRow(details: IpDetails) {
    val c = Bento.colors
    // IntrinsicSize.Min lets the row measure both tiles before laying them out, and each
    // weight(1f) tile takes half of the width left after the gap.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap()),
        verticalAlignment = Alignment.Top,
    ) {
        Tile(c.blue, stringResource(Res.string.ipd_country), Modifier.weight(1f)) {
            KeyValue("Country", details.countryName)
            // Each missing coordinate falls back to a dash on its own, so a null longitude still
            // shows the latitude, followed by ", —".
            KeyValue(
                "Coordinates",
                "${details.latitude?.format(2) ?: "—"}, ${details.longitude?.format(2) ?: "—"}",
            )
        }
        Tile(c.violet, stringResource(Res.string.ipd_timezone), Modifier.weight(1f)) {
            KeyValue("Zone", details.timezone)
            KeyValue("Local time", rememberIpLocalTime(details.timezone))
        }
    }
}
