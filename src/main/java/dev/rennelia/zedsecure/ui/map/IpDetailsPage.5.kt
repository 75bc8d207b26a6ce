/*
 * Formats IP-lookup values for display: a two-column label/value row, localized labels for usage
 * classes, country names from ISO codes, and time-zone lookup with a local clock string. Each
 * helper turns missing or invalid input into a fallback, either an em dash or null, so callers can
 * pass raw values straight through.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.IpUsage
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_usage_business
import dev.rennelia.zedsecure.shared.resources.ipd_usage_education
import dev.rennelia.zedsecure.shared.resources.ipd_usage_government
import dev.rennelia.zedsecure.shared.resources.ipd_usage_hosting
import dev.rennelia.zedsecure.shared.resources.ipd_usage_isp
import dev.rennelia.zedsecure.shared.resources.ipd_usage_mobile
import dev.rennelia.zedsecure.shared.resources.map_unknown
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.servers.countryName
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.jetbrains.compose.resources.stringResource

@Composable
private fun InfoRow(label: String, value: String?, ink: Color, muted: Color, numeric: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes 42% of the row width and the value the remaining 58%, right-aligned.
        Text(label, modifier = Modifier.weight(0.42f), style = BentoType.body(), color = muted)
        // A null or blank value is shown as an em dash, so a row never renders empty.
        val shown = value?.takeIf { it.isNotBlank() } ?: "—"
        // Numeric values are wrapped with ltrIsolate so their digits keep left-to-right order
        // inside right-to-left layouts.
        val display = if (numeric) ltrIsolate(shown) else shown
        // For numeric values, "tnum" selects tabular (fixed-width) figures so digits line up
        // between rows.
        Text(
            display,
            modifier = Modifier.weight(0.58f),
            style = BentoType.body().copy(fontWeight = FontWeight.SemiBold)
                .let { if (numeric) it.copy(fontFeatureSettings = "tnum") else it },
            color = ink,
            textAlign = TextAlign.End,
        )
    }
}

/** The display text for an IP usage classification. */
@Composable
private fun usageLabel(usage: IpUsage): String = stringResource(
    when (usage) {
        IpUsage.Hosting -> Res.string.ipd_usage_hosting
        IpUsage.Isp -> Res.string.ipd_usage_isp
        IpUsage.Mobile -> Res.string.ipd_usage_mobile
        IpUsage.Business -> Res.string.ipd_usage_business
        IpUsage.Education -> Res.string.ipd_usage_education
        IpUsage.Government -> Res.string.ipd_usage_government
        // Unknown reuses the map's generic unknown string rather than having a usage-specific one.
        IpUsage.Unknown -> Res.string.map_unknown
    },
)

private fun countryLabel(code: String?, fallback: String?): String {
    // Only two-letter codes are accepted after trimming and uppercasing: " de " becomes "DE",
    // while "DEU" becomes null.
    val iso = code?.trim()?.uppercase()?.takeIf { it.length == 2 }
    // A countryName result equal to the code counts as no name, so the order is resolved name,
    // then fallback, then the bare code, then an em dash. For example, a null code with fallback
    // "Germany" gives "Germany".
    return iso?.let { countryName(it).takeIf { name -> name != iso } } ?: fallback ?: iso ?: "—"
}

/** The time zone for [id], or null when blank or unknown. */
private fun zoneOf(id: String?): TimeZone? {
    // A null or whitespace-only id returns null before any lookup.
    val clean = id?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val tz = TimeZone.getTimeZone(clean)
    // getTimeZone never fails; an unknown id maps to GMT with a different id.
    return tz.takeIf { it.id == clean }
}

/** The current wall-clock "HH:mm" in [zone]. */
private fun clockIn(zone: TimeZone): String {
    val cal = Calendar.getInstance(zone)
    // Locale.ROOT keeps ASCII digits, and the 24-hour time is zero-padded: 9:05 becomes "09:05".
    return String.format(Locale.ROOT, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
}
