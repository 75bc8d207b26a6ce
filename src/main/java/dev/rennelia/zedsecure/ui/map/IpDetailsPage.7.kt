/*
 * Lays out the bodies of an IP details screen: a timezone block with an optional local clock, a
 * mismatch note naming the device zone, a labelled network table, reputation chips and registry
 * rows. Each body takes the shared BentoColors plus data its caller has already shaped, so these
 * functions only arrange and tint it. Shown values pass through ltrIsolate first. The ColumnScope
 * receivers mean most bodies must be called from within a Column.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.data.net.IpRegistry
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_local_time
import dev.rennelia.zedsecure.shared.resources.ipd_network
import dev.rennelia.zedsecure.shared.resources.ipd_range
import dev.rennelia.zedsecure.shared.resources.ipd_reg_date
import dev.rennelia.zedsecure.shared.resources.ipd_reg_name
import dev.rennelia.zedsecure.shared.resources.ipd_reg_owner
import dev.rennelia.zedsecure.shared.resources.ipd_reg_rir
import dev.rennelia.zedsecure.shared.resources.ipd_registry
import dev.rennelia.zedsecure.shared.resources.ipd_reputation
import dev.rennelia.zedsecure.shared.resources.ipd_reputation_note
import dev.rennelia.zedsecure.shared.resources.ipd_tz_mismatch
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.stringResource
import java.util.TimeZone

/**
 * Shows the timezone as a title and, when zoneOf resolves it, a second line with the current clock
 * in that zone.
 */
@Composable
private fun LocationRowTimezone(
    details: IpDetails,
    c: BentoColors,
) {
    // A null timezone displays as a dash, capped at two lines with an ellipsis.
    val timezone = details.timezone ?: "—"
    Text(
        ltrIsolate(timezone),
        style = BentoType.title(16.sp),
        color = c.violet.content,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    // Takes the raw nullable value rather than the dash fallback, so a missing or unresolved
    // timezone drops the local-time line entirely.
    zoneOf(details.timezone)?.let { zone ->
        Text(
            stringResource(Res.string.ipd_local_time, ltrIsolate(clockIn(zone))),
            style = BentoType.body(),
            color = c.violet.content.copy(alpha = 0.85f),
        )
    }
}

/** Body of the timezone-mismatch note, naming the device's timezone. */
@Composable
private fun ColumnScope.TimezoneNoteContent(
    device: TimeZone,
    c: BentoColors,
) {
    Text(
        stringResource(Res.string.ipd_tz_mismatch, ltrIsolate(device.id)),
        style = BentoType.body(),
        color = c.coral.content,
    )
}

/**
 * Each row pairs a label with (value, numeric flag). The flag goes straight to InfoRow's numeric
 * parameter, and rows appear in list order under the caption.
 */
@Composable
private fun ColumnScope.NetworkCardContent(
    c: BentoColors,
    rows: List<Pair<String, Pair<String, Boolean>>>,
) {
    Text(stringResource(Res.string.ipd_network), style = BentoType.caption(), color = c.muted)
    rows.forEach { (label, value) ->
        InfoRow(label, value.first, c.ink, c.muted, value.second)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ReputationCardContent(
    c: BentoColors,
    chips: List<Pair<Boolean, String>>,
) {
    Text(stringResource(Res.string.ipd_reputation), style = BentoType.caption(), color = c.muted)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A true flag marks the chip bad and tints it coral, and false tints it cyan. For example,
        // (true, label) gets coral container and content.
        chips.forEach { (bad, label) ->
            val tone = if (bad) c.coral else c.cyan
            BentoPill(label, tone.container, tone.content)
        }
    }
    // The note is always shown, even when the chip list is empty.
    Text(
        stringResource(Res.string.ipd_reputation_note),
        style = BentoType.body(),
        color = c.muted,
    )
}

/**
 * Rows appear in a fixed order: name, owner, range, date, RIR. Each is skipped when its field is
 * null, and only owner is not marked numeric.
 */
@Composable
private fun ColumnScope.RegistryCardContent(
    c: BentoColors,
    registry: IpRegistry,
    showRange: Boolean,
) {
    Text(stringResource(Res.string.ipd_registry), style = BentoType.caption(), color = c.muted)
    registry.name?.let { InfoRow(stringResource(Res.string.ipd_reg_name), it, c.ink, c.muted, numeric = true) }
    registry.owner?.let { InfoRow(stringResource(Res.string.ipd_reg_owner), it, c.ink, c.muted) }
    // Range appears only when the caller passes showRange and the registry has one.
    if (showRange) registry.range?.let { InfoRow(stringResource(Res.string.ipd_range), it, c.ink, c.muted, numeric = true) }
    registry.registered?.let { InfoRow(stringResource(Res.string.ipd_reg_date), it, c.ink, c.muted, numeric = true) }
    registry.rir?.let { InfoRow(stringResource(Res.string.ipd_reg_rir), it, c.ink, c.muted, numeric = true) }
}
