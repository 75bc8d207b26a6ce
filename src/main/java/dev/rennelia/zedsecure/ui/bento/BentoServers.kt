/*
 * Compose building blocks for the server list and the subscription views. BentoServerRow draws one
 * server with its flag, detail line, ping, selection check and an overflow menu whose items the
 * caller supplies. BentoSubscriptionStrip and BentoProviderCard both turn a Subscription into a
 * usage fraction, a whole-day countdown and localized usage and expiry strings, each with its own
 * colour thresholds. bentoUpdatedAgo builds the recency fragment that callers pass to
 * BentoProviderCard as updatedAgo. Every time-based value is read from currentTimeMillis during
 * composition, so it only changes when the composable recomposes.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.domain.model.BentoCorners
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_sub_meta
import dev.rennelia.zedsecure.shared.resources.bento_updated_days
import dev.rennelia.zedsecure.shared.resources.bento_updated_hours
import dev.rennelia.zedsecure.shared.resources.bento_updated_minutes
import dev.rennelia.zedsecure.shared.resources.bento_updated_now
import dev.rennelia.zedsecure.shared.resources.config_active
import dev.rennelia.zedsecure.shared.resources.ic_check
import dev.rennelia.zedsecure.shared.resources.ic_more_vert
import dev.rennelia.zedsecure.shared.resources.ic_sync
import dev.rennelia.zedsecure.shared.resources.servers_actions
import dev.rennelia.zedsecure.shared.resources.subs_days_left
import dev.rennelia.zedsecure.shared.resources.subs_expired
import dev.rennelia.zedsecure.shared.resources.subs_expires_today
import dev.rennelia.zedsecure.shared.resources.subs_one_day_left
import dev.rennelia.zedsecure.shared.resources.subs_quota_exhausted
import dev.rennelia.zedsecure.shared.resources.subs_support
import dev.rennelia.zedsecure.shared.resources.subs_title
import dev.rennelia.zedsecure.shared.resources.subs_update
import dev.rennelia.zedsecure.shared.resources.subs_usage
import dev.rennelia.zedsecure.shared.resources.subs_usage_unlimited
import dev.rennelia.zedsecure.shared.resources.subs_website
import dev.rennelia.zedsecure.ui.format.formatBytes
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Matched with endsWith, so the whole string, including the leading " · ", must sit at the very
 * end of the detail text to trigger the chip.
 */
private const val SING_BOX_SUFFIX = " · sing-box"

/**
 * Server list row. A detail line ending in [SING_BOX_SUFFIX] is shown without the suffix,
 * followed by a small sing-box chip.
 */
@Composable
fun BentoServerRow(
    name: String,
    detail: String,
    country: String?,
    pingMs: Int?,
    showPing: Boolean,
    active: Boolean,
    selecting: Boolean,
    selected: Boolean,
    shape: Shape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    menu: @Composable (ColumnScope, () -> Unit) -> Unit,
) {
    val c = Bento.colors
    // For example, "VLESS · sing-box" yields plainDetail "VLESS" plus the chip, while "sing-box ·
    // VLESS" is shown unchanged with no chip.
    val singBox = detail.endsWith(SING_BOX_SUFFIX)
    val plainDetail = if (singBox) detail.removeSuffix(SING_BOX_SUFFIX) else detail
    // In selection mode the highlight and check follow the selected flag and ignore which config
    // is active; outside it they mark the active config.
    val isSelected = if (selecting) selected else active
    // Menu visibility belongs to this row only; it is remembered per call site, so it resets when
    // the row leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = BentoMetrics.rowMin)
            .clip(shape) // clip BEFORE the click so the ripple stays inside the row's shape
            .background(if (isSelected) c.selected else c.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 14.dp, end = 2.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag and its spacer are skipped together, so rows without a country have no leading
        // gap.
        if (country != null) {
            BentoFlag(code = country, size = 38.dp, radius = 13.dp)
            Spacer(Modifier.width(12.dp))
        }
        // The weighted column takes whatever width is left after ping, check and menu, so long
        // names ellipsize instead of pushing those items off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(name, color = c.ink, style = BentoType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight with fill = false lets the detail shrink and ellipsize so the chip stays
                // visible, without stretching, so the chip sits right after the text.
                Text(
                    plainDetail,
                    color = c.muted,
                    style = BentoType.body.copy(fontSize = 12.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The chip is only drawn when the suffix was stripped, so the label appears once,
                // never twice.
                if (singBox) {
                    Box(
                        Modifier
                            .height(18.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(c.lime)
                            .padding(horizontal = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "sing-box",
                            color = c.onLime,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }
        }
        // The ping appears only when enabled and measured; a non-positive value shows a dash, e.g.
        // 0 gives "—" and 120 gives "120 ms". The text goes through ltrIsolate so the number and
        // unit keep their order in right-to-left layouts. pingColor still receives the raw value,
        // including non-positive ones.
        if (showPing && pingMs != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                if (pingMs > 0) ltrIsolate("%d ms".format(pingMs)) else "—",
                color = c.pingColor(pingMs),
                style = BentoType.number(13.5.sp),
                maxLines = 1,
            )
        }
        // The check uses the same isSelected rule as the background, so the two always agree.
        if (isSelected) {
            Spacer(Modifier.width(6.dp))
            Icon(
                painterResource(Res.drawable.ic_check),
                contentDescription = stringResource(Res.string.config_active),
                modifier = Modifier.size(22.dp),
                tint = c.ink,
            )
        }
        // Anchor the overflow menu to the ⋮ so the popup appears next to it, not the screen centre.
        Box(contentAlignment = Alignment.TopStart) {
            BentoIconButton(
                Res.drawable.ic_more_vert,
                stringResource(Res.string.servers_actions),
                { menuOpen = true },
                container = Color.Transparent,
                tint = c.muted,
                size = 44.dp,
            )
            // Declared inside the TopStart Box, so the popup is positioned against the ⋮ button.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                shape = MaterialTheme.shapes.largeIncreased,
            ) {
                // The caller gets the menu's ColumnScope plus a dismiss lambda, and must call the
                // lambda from its items to close the menu after an action.
                menu(this) { menuOpen = false }
            }
        }
    }
}

/**
 * Compact subscription strip. It emits nothing at all when the subscription has neither usage nor
 * expiry data, so callers should not reserve space for it.
 */
@Composable
fun BentoSubscriptionStrip(
    sub: Subscription,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    // Read once per composition; the expiry label does not tick while the strip stays on screen
    // without recomposing.
    val now = currentTimeMillis()
    val used = sub.used
    val total = sub.total
    // Needs both values and a positive total, so unlimited or zero-total plans have no bar.
    // Dividing as Double avoids integer truncation: used 45 GB of 50 GB gives 0.9. Usage over the
    // total is capped at 1.
    val frac = if (used != null && total != null && total > 0)
        (used.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
    val exp = sub.expireAt
    // expireAt is compared directly with currentTimeMillis, so it is read as epoch milliseconds; a
    // stamp equal to now already counts as expired.
    val expired = exp != null && exp <= now
    // Whole days, truncated: 36 hours left gives 1 and "one day left", 20 hours left gives 0 and
    // "expires today".
    val days = (exp?.let { (it - now) / 86_400_000L })?.toInt()
    val quotaOut = frac != null && frac >= 1f
    // A null total with a known usage selects the unlimited wording; a null usage hides the text
    // even when the total is known.
    val usage = when {
        used != null && total != null -> stringResource(
            Res.string.subs_usage, ltrIsolate(formatBytes(used)), ltrIsolate(formatBytes(total)))
        used != null -> stringResource(Res.string.subs_usage_unlimited, ltrIsolate(formatBytes(used)))
        else -> null
    }
    // Priority matters: expiry beats quota, and an exhausted quota replaces the day count even
    // when the end date is far off.
    val expiry = when {
        expired -> stringResource(Res.string.subs_expired)
        quotaOut -> stringResource(Res.string.subs_quota_exhausted)
        days == null -> null
        days <= 0 -> stringResource(Res.string.subs_expires_today)
        days == 1 -> stringResource(Res.string.subs_one_day_left)
        else -> stringResource(Res.string.subs_days_left, days)
    }
    // Nothing to show without either usage or expiry.
    if (usage == null && expiry == null) return
    // Warning thresholds: three days or fewer left, or at least 90% of the quota used.
    val soonDays = days != null && days <= 3
    val soonQuota = frac != null && frac >= 0.9f
    val danger = expired || quotaOut || soonDays || soonQuota
    // The usage bar turns red near the limit; the expiry text uses the danger ink when alerting.
    BentoCard(
        modifier = modifier.fillMaxWidth(),
        shape = BentoShapes.small,
        tone = c.surfaceTone,
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank title falls back to the subscription name.
            Text(
                sub.title?.takeIf { it.isNotBlank() } ?: sub.name,
                color = c.ink,
                style = BentoType.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (expiry != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    expiry,
                    color = if (danger) (if (c.dark) c.danger else c.bad) else c.muted,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
        }
        // The bar shows at least 2% width, so tiny usage is still visible; for example, 0.005 is
        // drawn as 0.02. It turns red from 90%, matching soonQuota.
        if (frac != null) {
            Box(
                Modifier.fillMaxWidth().height(6.dp)
                    .clip(RoundedCornerShape(3.dp)).background(c.surface2)
            ) {
                Box(
                    Modifier.fillMaxWidth(frac.coerceAtLeast(0.02f)).height(6.dp)
                        .clip(RoundedCornerShape(3.dp)).background(if (quotaOut || frac >= 0.9f) c.bad else c.lime)
                )
            }
        }
        // Usage text sits under the bar, or directly under the title when there is no bar.
        if (usage != null) Text(usage, color = c.muted, style = BentoType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Landing card for a provider tab: name, server count and last update, a usage bar, usage and
 * expiry, and chips for the provider's support and website links plus subscription management.
 * The whole card opens subscription management; the update button refreshes the subscription.
 */
@Composable
fun BentoProviderCard(
    sub: Subscription,
    serverCount: Int,
    /** Localized "Updated 3h ago" fragment, null when the subscription was never refreshed. */
    updatedAgo: String?,
    updating: Boolean,
    onUpdate: () -> Unit,
    onManage: () -> Unit,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every colour in the card comes from the violet tone except the red alert and quota colours.
    val c = Bento.colors
    val tone = c.violet
    val now = currentTimeMillis()
    val used = sub.used
    val total = sub.total
    // Same fraction, expiry and day-count rules as BentoSubscriptionStrip; a change to one should
    // be mirrored in the other to keep both views consistent.
    val frac = if (used != null && total != null && total > 0)
        (used.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
    val exp = sub.expireAt
    val expired = exp != null && exp <= now
    val days = (exp?.let { (it - now) / 86_400_000L })?.toInt()
    val quotaOut = frac != null && frac >= 1f
    // Corner radius follows the corners preference: 20dp for Soft, 28dp otherwise.
    BentoCard(
        modifier = modifier.fillMaxWidth(),
        shape = if (Bento.prefs.corners == BentoCorners.Soft)
            RoundedCornerShape(20.dp) else RoundedCornerShape(28.dp),
        tone = tone,
        onClick = onManage,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        // Cookie shape from the Material 3 Expressive library as a tilted card decoration.
        decoration = MaterialShapes.Cookie12Sided,
        decorationSize = 150.dp,
        decorationRotation = -12f,
    ) {
        // Header: name + a quiet meta line, and the update action.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    sub.title?.takeIf { it.isNotBlank() } ?: sub.name,
                    color = tone.content,
                    style = BentoType.title(21.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // "N servers · Updated 3h ago"
                val recency = updatedAgo?.let { " · $it" }.orEmpty()
                // With updatedAgo null, recency is empty and the line shows only the server count.
                Text(
                    stringResource(Res.string.bento_sub_meta, serverCount) + recency,
                    color = tone.content.copy(alpha = 0.82f),
                    style = BentoType.body.copy(fontSize = 12.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // While updating, a spinner takes the button's 44dp slot, so the header keeps its
            // layout and the update action cannot be pressed again.
            if (updating) {
                Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.5.dp, color = tone.content)
                }
            } else {
                MotifButton(
                    shape = MaterialShapes.Cookie12Sided,
                    color = tone.content,
                    content = tone.container,
                    icon = Res.drawable.ic_sync,
                    contentDescription = stringResource(Res.string.subs_update),
                    onClick = onUpdate,
                    size = 44.dp,
                )
            }
        }
        // Usage bar.
        if (frac != null) {
            Box(
                Modifier.fillMaxWidth().height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(tone.content.copy(alpha = 0.2f))
            ) {
                // Unlike the strip, this bar turns red only once the quota is fully used, not at
                // 90%.
                Box(
                    Modifier.fillMaxWidth(frac.coerceAtLeast(0.02f)).height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (quotaOut) c.bad else tone.content)
                )
            }
        }
        // Usage on the left, expiry on the right.
        val usage = when {
            used != null && total != null -> stringResource(
                Res.string.subs_usage, ltrIsolate(formatBytes(used)), ltrIsolate(formatBytes(total)))
            used != null -> stringResource(Res.string.subs_usage_unlimited, ltrIsolate(formatBytes(used)))
            else -> null
        }
        val expiry = when {
            expired -> stringResource(Res.string.subs_expired)
            quotaOut -> stringResource(Res.string.subs_quota_exhausted)
            days == null -> null
            days <= 0 -> stringResource(Res.string.subs_expires_today)
            days == 1 -> stringResource(Res.string.subs_one_day_left)
            else -> stringResource(Res.string.subs_days_left, days)
        }
        // The row appears if either text exists.
        if (usage != null || expiry != null) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Falling back to an empty string keeps a left item in place, so SpaceBetween
                // still pushes the expiry to the right edge.
                Text(
                    usage ?: "",
                    color = tone.content,
                    style = BentoType.number(12.5.sp, FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (expiry != null) {
                    Text(
                        expiry,
                        color = if (expired || quotaOut || (days != null && days <= 3)) {
                            if (c.dark) c.danger else c.bad
                        } else tone.content,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                    )
                }
            }
        }
        // Provider links, followed by a chip that always opens subscription management.
        val links = listOfNotNull(
            sub.supportUrl?.let { stringResource(Res.string.subs_support) to it },
            sub.webPageUrl?.let { stringResource(Res.string.subs_website) to it },
        )
        // Chips wrap onto new lines when space runs out. Links whose URL is null are left out, so
        // the row may hold only the management chip.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for ((label, url) in links) {
                // Each chip passes its own URL to onOpenUrl; the label comes from a localized
                // resource, not the URL.
                LinkChip(label, tone) { onOpenUrl(url) }
            }
            // Always last, and it does the same thing as tapping the card itself.
            LinkChip(stringResource(Res.string.subs_title), tone, onManage)
        }
    }
}

/**
 * Pill-shaped chip: the 17dp radius is half of the 34dp height, so the ends are fully round.
 */
@Composable
private fun LinkChip(label: String, tone: BentoTone, onClick: () -> Unit) {
    Box(
        Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(tone.content.copy(alpha = 0.14f))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = tone.content,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}

/**
 * Localized "Updated 3h ago" fragment for a subscription's [lastUpdated] epoch-millis stamp, or
 * null when it was never refreshed. Minutes under an hour, hours under two days, days beyond.
 */
@Composable
fun bentoUpdatedAgo(lastUpdated: Long): String? {
    // A stamp of zero or less means never refreshed and yields null, which drops the recency
    // fragment from the provider card.
    if (lastUpdated <= 0L) return null
    // Negative elapsed times, such as a stamp slightly in the future, are clamped to 0 and shown
    // as "now".
    val mins = ((currentTimeMillis() - lastUpdated) / 60_000L).coerceAtLeast(0).toInt()
    return when {
        mins < 1 -> stringResource(Res.string.bento_updated_now)
        mins < 60 -> stringResource(Res.string.bento_updated_minutes, mins)
        // Hours run up to 47: 150 minutes gives 2 hours, 2879 minutes gives 47 hours, and 3000
        // minutes falls through to 3000 / 1440 = 2 days.
        mins < 2880 -> stringResource(Res.string.bento_updated_hours, mins / 60)
        else -> stringResource(Res.string.bento_updated_days, mins / 1440)
    }
}
