/*
 * Renders a scrollable page of details about the current IP address, built entirely from one
 * IpDetails value plus the live connection state passed in by the caller. One scroll state is
 * shared between the page container and the header. Cards appear in a fixed order, and several are
 * shown only when their part of the details is present. While details.loading is true, the refresh
 * button at the bottom is disabled and dimmed, and the failure message is held back; onRefresh is
 * the page's only outgoing call.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.DnsCheck
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.data.net.IpFlags
import dev.rennelia.zedsecure.data.net.IpRegistry
import dev.rennelia.zedsecure.data.net.IpUsage
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_restart_alt
import dev.rennelia.zedsecure.shared.resources.ipd_abuse_no
import dev.rennelia.zedsecure.shared.resources.ipd_abuse_yes
import dev.rennelia.zedsecure.shared.resources.ipd_area_block
import dev.rennelia.zedsecure.shared.resources.ipd_asn
import dev.rennelia.zedsecure.shared.resources.ipd_coords
import dev.rennelia.zedsecure.shared.resources.ipd_country
import dev.rennelia.zedsecure.shared.resources.ipd_dc_no
import dev.rennelia.zedsecure.shared.resources.ipd_dc_yes
import dev.rennelia.zedsecure.shared.resources.ipd_direct
import dev.rennelia.zedsecure.shared.resources.ipd_dns
import dev.rennelia.zedsecure.shared.resources.ipd_dns_answer
import dev.rennelia.zedsecure.shared.resources.ipd_dns_country
import dev.rennelia.zedsecure.shared.resources.ipd_dns_detected
import dev.rennelia.zedsecure.shared.resources.ipd_dns_ecs
import dev.rennelia.zedsecure.shared.resources.ipd_dns_egress
import dev.rennelia.zedsecure.shared.resources.ipd_dns_elsewhere
import dev.rennelia.zedsecure.shared.resources.ipd_dns_failed
import dev.rennelia.zedsecure.shared.resources.ipd_dns_fake
import dev.rennelia.zedsecure.shared.resources.ipd_dns_fake_chip
import dev.rennelia.zedsecure.shared.resources.ipd_dns_filtered
import dev.rennelia.zedsecure.shared.resources.ipd_dns_full
import dev.rennelia.zedsecure.shared.resources.ipd_dns_leak
import dev.rennelia.zedsecure.shared.resources.ipd_dns_offline
import dev.rennelia.zedsecure.shared.resources.ipd_dns_ok
import dev.rennelia.zedsecure.shared.resources.ipd_dns_probing
import dev.rennelia.zedsecure.shared.resources.ipd_dns_provider
import dev.rennelia.zedsecure.shared.resources.ipd_dns_resolver
import dev.rennelia.zedsecure.shared.resources.ipd_dns_unknown
import dev.rennelia.zedsecure.shared.resources.ipd_dns_unverifiable
import dev.rennelia.zedsecure.shared.resources.ipd_failed
import dev.rennelia.zedsecure.shared.resources.ipd_hostname
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6_off
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6_on
import dev.rennelia.zedsecure.shared.resources.ipd_isp
import dev.rennelia.zedsecure.shared.resources.ipd_local_time
import dev.rennelia.zedsecure.shared.resources.ipd_network
import dev.rennelia.zedsecure.shared.resources.ipd_org
import dev.rennelia.zedsecure.shared.resources.ipd_ping
import dev.rennelia.zedsecure.shared.resources.ipd_proxy_no
import dev.rennelia.zedsecure.shared.resources.ipd_proxy_yes
import dev.rennelia.zedsecure.shared.resources.ipd_public_ip
import dev.rennelia.zedsecure.shared.resources.ipd_range
import dev.rennelia.zedsecure.shared.resources.ipd_reg_changed
import dev.rennelia.zedsecure.shared.resources.ipd_reg_date
import dev.rennelia.zedsecure.shared.resources.ipd_reg_handle
import dev.rennelia.zedsecure.shared.resources.ipd_reg_name
import dev.rennelia.zedsecure.shared.resources.ipd_reg_owner
import dev.rennelia.zedsecure.shared.resources.ipd_reg_rir
import dev.rennelia.zedsecure.shared.resources.ipd_registry
import dev.rennelia.zedsecure.shared.resources.ipd_reputation
import dev.rennelia.zedsecure.shared.resources.ipd_reputation_note
import dev.rennelia.zedsecure.shared.resources.ipd_server
import dev.rennelia.zedsecure.shared.resources.ipd_sources
import dev.rennelia.zedsecure.shared.resources.ipd_sources_tunnel
import dev.rennelia.zedsecure.shared.resources.ipd_subtitle
import dev.rennelia.zedsecure.shared.resources.ipd_timezone
import dev.rennelia.zedsecure.shared.resources.ipd_title
import dev.rennelia.zedsecure.shared.resources.ipd_tor_no
import dev.rennelia.zedsecure.shared.resources.ipd_tor_yes
import dev.rennelia.zedsecure.shared.resources.ipd_tz_mismatch
import dev.rennelia.zedsecure.shared.resources.ipd_usage
import dev.rennelia.zedsecure.shared.resources.ipd_usage_business
import dev.rennelia.zedsecure.shared.resources.ipd_usage_education
import dev.rennelia.zedsecure.shared.resources.ipd_usage_government
import dev.rennelia.zedsecure.shared.resources.ipd_usage_hosting
import dev.rennelia.zedsecure.shared.resources.ipd_usage_isp
import dev.rennelia.zedsecure.shared.resources.ipd_usage_mobile
import dev.rennelia.zedsecure.shared.resources.ipd_via_tunnel
import dev.rennelia.zedsecure.shared.resources.ipd_vpn_named
import dev.rennelia.zedsecure.shared.resources.ipd_vpn_no
import dev.rennelia.zedsecure.shared.resources.ipd_vpn_yes
import dev.rennelia.zedsecure.shared.resources.map_locating
import dev.rennelia.zedsecure.shared.resources.map_refresh
import dev.rennelia.zedsecure.shared.resources.map_unknown
import dev.rennelia.zedsecure.shared.resources.sec_dns
import dev.rennelia.zedsecure.shared.resources.sec_network
import dev.rennelia.zedsecure.shared.resources.sec_registry
import dev.rennelia.zedsecure.shared.resources.sec_reputation
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoPageHeader
import dev.rennelia.zedsecure.ui.bento.BentoPanel
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoTheme
import dev.rennelia.zedsecure.ui.bento.BentoTone
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.servers.countryName
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Ping and server name are passed on only while connected is true, so a stale ping or server from
 * an earlier session never shows after disconnecting; originCode reaches only the DNS card.
 */
@Composable
fun IpDetailsPage(
    contentPadding: PaddingValues,
    details: IpDetails,
    originCode: String,
    connected: Boolean,
    serverName: String?,
    pingMs: Int?,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    // This state is passed both to appVerticalScroll and to BentoPageHeader, so the header sees
    // the same scroll position that moves the content.
    val scroll = rememberScrollState()
    Column(
        modifier
            .fillMaxSize()
            .background(c.ground)
            .appVerticalScroll(scroll, contentPadding)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap()),
    ) {
        // Fixed top gap that sits above the header in the scrolled column.
        Spacer(Modifier.height(8.dp))
        BentoPageHeader(
            stringResource(Res.string.ipd_title),
            stringResource(Res.string.ipd_subtitle),
            null,
            scroll = scroll,
        )
        // Cards sit in their own column so they get the horizontal gutter and the header does not,
        // while keeping the same vertical gap as the outer column.
        Column(
            Modifier.padding(horizontal = BentoMetrics.gutter),
            verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap()),
        ) {
            // 1 — hero identity.
            Hero(details)

            // Load failed and nothing is loading.
            if (details.partial && !details.loading) {
                // The hero has already been drawn above this message, so the page still shows
                // whatever fields loaded. The message is suppressed during a new load, so it
                // disappears as soon as a refresh starts.
                Text(
                    stringResource(Res.string.ipd_failed),
                    Modifier.padding(horizontal = 6.dp),
                    color = c.danger,
                    style = BentoType.body(),
                )
            }

            // 2 — location summary (geo + timezone).
            if (details.countryCode != null || details.timezone != null) LocationRow(details)
            // 3 — timezone note.
            TimezoneNote(details.timezone)
            // 4 — network & identity.
            NetworkCard(details)
            // 5 — reputation.
            details.flags?.let { ReputationCard(it) }
            // 6 — registry; the range is shown only when there is no route.
            details.registry?.takeIf { !it.isEmpty }?.let {
                // Registry data that is null or empty produces no card at all.
                RegistryCard(it, showRange = details.route == null)
            }
            // 7 — DNS check.
            DnsCard(details.dnsCheck, connected, details.loading, originCode, details.countryCode)
            // 8 — connection.
            ConnectionRow(
                pingMs = if (connected) pingMs else null,
                serverName = if (connected) serverName else null,
                ipv6 = details.ipv6,
            )

            // Data sources.
            if (details.sources.isNotEmpty()) {
                // The tunnel wording is chosen when the details were fetched through the tunnel.
                // Sources are joined with a middle dot, so a list of A and B is passed as the
                // single argument "A · B".
                val key =
                    if (details.usedTunnel) Res.string.ipd_sources_tunnel else Res.string.ipd_sources
                Text(
                    stringResource(key, details.sources.joinToString(" · ")),
                    Modifier.padding(horizontal = 6.dp),
                    color = c.muted,
                    style = BentoType.body(),
                )
            }

            // Refresh.
            val sMod = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(27.dp))
                .background(if (details.loading) c.surface2 else c.lime)
                .clickable(enabled = !details.loading, role = Role.Button, onClick = onRefresh)
            // Clipping comes before background and clickable, so the fill and the touch area both
            // follow the rounded shape. A 27dp radius on a 54dp height makes fully round ends.
            // With clickable disabled during loading, taps cannot start a second refresh.
            Row(
                sMod,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One tint is shared by the icon and the label, so both dim together with the
                // background while loading.
                val tint = if (details.loading) c.muted else c.onLime
                // No content description is given because the adjacent text labels the button.
                Icon(
                    painterResource(Res.drawable.ic_restart_alt),
                    null,
                    Modifier.size(20.dp),
                    tint,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(Res.string.map_refresh),
                    color = tint,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Trailing space that keeps the button off the bottom edge of the scrolled content.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/*
 * Builds the cards of an IP details page from one IpDetails value: a hero card with the country
 * pill, address, ISP and ASN; a row of two location and timezone tiles; and a coral warning that
 * appears only when the geolocated zone's current UTC offset differs from the device's. The hero
 * and location composables depend only on their argument. TimezoneNote also reads the device zone
 * once and the current time on every composition.
 */
/** Coral notice when the geolocated zone's offset differs from the device zone's. */
@Composable
private fun TimezoneNote(timezone: String?) {
    val c = Bento.colors
    // Remembered so the device zone is read once.
    val device = remember { TimeZone.getDefault() }
    // An early return from a composable emits nothing, so a zone string that zoneOf cannot resolve
    // produces no card at all.
    val ipZone = zoneOf(timezone) ?: return
    val now = currentTimeMillis()
    // The offsets are compared at the same instant, including daylight saving, so two different
    // zone IDs with equal current offsets show no warning; two zones at UTC+1 right now, for
    // example, return here.
    if (ipZone.getOffset(now) == device.getOffset(now)) return
    BentoCard(
        tone = c.coral,
        modifier = Modifier.fillMaxWidth(),
        shape = BentoShapes.small(),
        contentPadding = PaddingValues(14.dp, 12.dp),
    ) {
        TimezoneNoteContent(device, c)
    }
}

/*
 * Renders the detail cards of an IP lookup: network metadata rows, reputation chips, the registry
 * record and a DNS resolver check. Each private composable takes its palette from Bento.colors and
 * wraps its content in a small-shaped BentoCard with 14dp padding, headed by an upper-cased
 * SectionTitle. Data flows one way: the IpDetails, IpFlags, IpRegistry and DnsCheck models come
 * in, labels are resolved with stringResource, and the values are drawn through MetaRow, chips or
 * notes. DnsCard hands the verdict decision to dnsVerdict and only maps its result to a note.
 */
/**
 * Network metadata as a list of label-to-(value, monospace) pairs. Rows are added in a fixed
 * order, and optional ones are skipped when their data is missing, so the card never shows empty
 * rows apart from ISP.
 */
@Composable
private fun NetworkCard(details: IpDetails) {
    val c = Bento.colors
    val rows = buildList {
        add(stringResource(Res.string.ipd_isp) to (details.isp to false))
        // Organisation is dropped when it is null or equals the ISP, so the same name never
        // appears twice.
        val org = details.org?.takeIf { it != details.isp }
        if (org != null) add(stringResource(Res.string.ipd_org) to (org to false))
        // The ASN is prefixed with "AS" and joined with the domain when one exists. For example,
        // 64500 with "example.net" gives "AS64500 · example.net", and a null domain gives just
        // "AS64500".
        details.asn?.let { asn ->
            val value = listOfNotNull("AS$asn", details.asnDomain).joinToString(" · ")
            add(stringResource(Res.string.ipd_asn) to (value to true))
        }
        details.route?.let { add(stringResource(Res.string.ipd_range) to (it to true)) }
        // An Unknown usage is left out entirely rather than shown as an unknown row.
        if (details.usage != IpUsage.Unknown) {
            add(stringResource(Res.string.ipd_usage) to (usageLabel(details.usage) to false))
        }
        val lat = details.latitude
        val lon = details.longitude
        // Coordinates appear only when both halves are present. Locale.ROOT keeps a dot as the
        // decimal separator whatever the device locale, so 52.52 and 13.405 become "52.5200,
        // 13.4050".
        if (lat != null && lon != null) {
            val coords = String.format(Locale.ROOT, "%.4f, %.4f", lat, lon)
            add(stringResource(Res.string.ipd_coords) to (coords to true))
        }
    }
    BentoCard(c.surfaceTone, shape = BentoShapes.small(), contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NetworkCardContent(c, rows)
    }
}

/** VPN / proxy / TOR / datacenter / abuser flags, shown as glanceable chips. */
@Composable
private fun ReputationCard(flags: IpFlags) {
    val c = Bento.colors
    // When the VPN flag is set, the label names the service if vpnService is known and falls back
    // to the generic yes text otherwise.
    val vpnLabel = when {
        !flags.vpn -> stringResource(Res.string.ipd_vpn_no)
        else -> flags.vpnService?.let { stringResource(Res.string.ipd_vpn_named, it) }
            ?: stringResource(Res.string.ipd_vpn_yes)
    }
    // Each chip pairs its flag with its label; the boolean picks the chip tone through flagColor,
    // and the list order fixes the display order.
    val chips = listOf(
        flags.vpn to vpnLabel,
        flags.proxy to stringResource(if (flags.proxy) Res.string.ipd_proxy_yes else Res.string.ipd_proxy_no),
        flags.tor to stringResource(if (flags.tor) Res.string.ipd_tor_yes else Res.string.ipd_tor_no),
        flags.datacenter to stringResource(if (flags.datacenter) Res.string.ipd_dc_yes else Res.string.ipd_dc_no),
        flags.abuser to stringResource(if (flags.abuser) Res.string.ipd_abuse_yes else Res.string.ipd_abuse_no),
    )
    BentoCard(c.surfaceTone, Modifier.fillMaxWidth(), shape = BentoShapes.small(), contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ReputationCardContent(c, chips)
    }
}

/** Registry record for the address; the range row is shown only when [showRange] is set. */
@Composable
private fun RegistryCard(registry: IpRegistry, showRange: Boolean) {
    val c = Bento.colors
    BentoCard(c.surfaceTone, shape = BentoShapes.small(), contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RegistryCardContent(c, registry, showRange)
    }
}

/*
 * Formats IP-lookup values for display: a two-column label/value row, localized labels for usage
 * classes, country names from ISO codes, and time-zone lookup with a local clock string. Each
 * helper turns missing or invalid input into a fallback, either an em dash or null, so callers can
 * pass raw values straight through.
 */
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

/*
 * Renders the IP details screen's two cards from one IpDetails value: a hero card for the public
 * address and a location panel for the country and place. Both composables only read the value and
 * the BentoTheme colors, so they hold no state and have no required call order. The hero's status
 * slot shows a loading indicator while details.loading is set, and only then falls back to the
 * tunnel or direct pill. The location panel builds a single place line from whichever region, city
 * and postal fields are present.
 */
/** Hero card: public IP with its connection pill, optional IPv6 and the hostname. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun Hero(details: IpDetails) {
    val c = BentoTheme.colors
    BentoCard(
        c.stageTone,
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(Res.string.ipd_public_ip).uppercase(),
                color = c.onStage.copy(alpha = 0.85f),
                modifier = Modifier.weight(1f),
                style = BentoType.caption(),
            )
            // Branch order matters: loading wins even when an old ip is present, and when not
            // loading with a null ip neither branch matches, so the status slot stays empty.
            when {
                details.loading -> LoadingIndicator(
                    Modifier.size(30.dp), color = c.lime
                )
                // usedTunnel only picks the pill's label and colours: lime for the tunnel, the
                // neutral stage chip for a direct connection.
                details.ip != null -> if (details.usedTunnel) {
                    BentoPill(stringResource(Res.string.ipd_via_tunnel), c.lime, c.onLime)
                } else {
                    BentoPill(stringResource(Res.string.ipd_direct), c.chipOnStage, c.onStage)
                }
            }
        }
        // IPv6 addresses are long, so they get a smaller font than IPv4 ones.
        Text(
            ltrIsolate(details.ip ?: "—"),
            style = BentoType.number(if (details.ip?.contains(':') == true) 20.sp else 32.sp, FontWeight.Bold),
            color = c.onStage,
            maxLines = 2,
        )
        // The second address line is drawn only when ipv6 is non-null, in a smaller 13.sp dimmed
        // style so it reads as secondary to the main address.
        details.ipv6?.let {
            Text(
                ltrIsolate(it), style = BentoType.number(13.sp),
                color = c.onStage.copy(alpha = 0.85f), maxLines = 2,
            )
        }
        InfoRow(stringResource(Res.string.ipd_hostname), details.hostname, c.onStage, c.onStage.copy(alpha = 0.8f), numeric = true)
    }
}

/** Location card: country flag and name, then region, city and postal code. */
@Composable
private fun LocationRow(details: IpDetails) {
    val c = BentoTheme.colors
    BentoPanel(
        Modifier.fillMaxWidth(),
        padding = 16.dp,
        background = c.blue.container,
        contentColor = c.blue.content,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flag and its 8.dp spacer appear together only when countryCode is non-null, so
            // the country text starts flush left without a gap otherwise.
            details.countryCode?.let {
                BentoFlag(it, size = 26.dp, radius = 8.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                countryLabel(details.countryCode, details.country), style = BentoType.title(18.sp),
                color = c.blue.content, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // Null fields are dropped and repeats removed, e.g. region "Berlin", city "Berlin", postal
        // "10115" gives "Berlin · 10115".
        val place = listOfNotNull(details.region, details.city, details.postal)
            .distinct().joinToString(" · ")
        // With every field null the joined string is empty, so the place line is omitted rather
        // than drawn blank.
        if (place.isNotBlank()) Text(
            place, style = BentoType.body(), color = c.blue.content.copy(alpha = 0.85f)
        )
    }
    // The timezone and its local clock sit in a violet panel under the place.
    if (details.timezone != null) {
        BentoPanel(Modifier.fillMaxWidth(), padding = 16.dp, background = c.violet.container, contentColor = c.violet.content) {
            LocationRowTimezone(details, c)
        }
    }
}

/*
 * Lays out the bodies of an IP details screen: a timezone block with an optional local clock, a
 * mismatch note naming the device zone, a labelled network table, reputation chips and registry
 * rows. Each body takes the shared BentoColors plus data its caller has already shaped, so these
 * functions only arrange and tint it. Shown values pass through ltrIsolate first. The ColumnScope
 * receivers mean most bodies must be called from within a Column.
 */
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
    rows: List<Pair<String, Pair<String?, Boolean>>>,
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

/*
 * Renders the DNS and connection sections of an IP details screen as Bento cards. DnsCard picks
 * one state from the connection flag, the DNS check result and the loading flag. For a real
 * resolver it compares the resolver's country with an origin code and an exit code to choose a
 * leak, ok or elsewhere pill. ConnectionRow lays out three equal Tiles for ping, server and IPv6.
 * Each Tile is a card with a caption above the caller's content, and all colors come from
 * Bento.colors.
 */
// Members used here, declared elsewhere in this file:
// private fun InfoRow(label: String, value: String?, ink: Color, muted: Color, numeric: Boolean = false)
// private fun countryLabel(code: String?, fallback: String?): String

@Composable
private fun DnsCard(dns: DnsCheck?, connected: Boolean, loading: Boolean, originCode: String, exitCode: String?) {
    val c = Bento.colors
    val tone = c.surfaceTone
    BentoCard(tone = tone, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(Res.string.ipd_dns), style = BentoType.caption(), color = tone.content.copy(alpha = 0.85f))
        // Branch order matters. Being disconnected wins even if a DNS result exists. A null result
        // shows the locating text while loading and the failure text otherwise. Fake answers are
        // handled before the normal resolver view.
        when {
            !connected ->
                Text(stringResource(Res.string.ipd_dns_offline), style = BentoType.body(), color = tone.content)
            dns == null ->
                Text(
                    stringResource(if (loading) Res.string.map_locating else Res.string.ipd_dns_failed),
                    style = BentoType.body(),
                    color = tone.content,
                )
            // A fake result shows the resolver IP as the answer, then the fake chip and its
            // explanation. No country comparison is done in this case.
            dns.intercepted -> {
                InfoRow(
                    stringResource(Res.string.ipd_dns_answer),
                    dns.ip,
                    tone.content,
                    tone.content.copy(alpha = 0.8f),
                    numeric = true,
                )
                BentoPill(text = stringResource(Res.string.ipd_dns_fake_chip), bg = c.lime, fg = c.onLime)
                Text(stringResource(Res.string.ipd_dns_fake), style = BentoType.body(), color = tone.content)
            }
            else -> {
                val server = listOfNotNull(dns.ip, dns.isp).joinToString(" \u00b7 ")
                InfoRow(
                    stringResource(Res.string.ipd_dns_resolver),
                    server,
                    tone.content,
                    tone.content.copy(alpha = 0.8f),
                    numeric = true,
                )
                // The country row is skipped only when both the code and the name are null.
                // countryLabel then receives whichever one is present.
                if (dns.countryCode != null || dns.country != null) {
                    InfoRow(
                        stringResource(Res.string.ipd_dns_country),
                        countryLabel(dns.countryCode, dns.country),
                        tone.content,
                        tone.content.copy(alpha = 0.8f),
                    )
                }
                // Only a two-letter origin code counts as a known home country.
                val origin = originCode.trim().uppercase(Locale.ROOT).takeIf { it.length == 2 }
                // The resolver sits in the home country while traffic exits elsewhere.
                val leak = origin != null && dns.countryCode == origin && exitCode != null && exitCode != origin
                // Worked example: originCode " de" becomes "DE". A resolver in "DE" with exit "NL"
                // is a leak. With exit "DE" there is no leak, and sameAsExit is true.
                val sameAsExit = dns.countryCode != null && dns.countryCode == exitCode
                when {
                    leak ->
                        BentoPill(
                            text = stringResource(Res.string.ipd_dns_leak, countryLabel(origin, null)),
                            bg = c.danger,
                            fg = c.onDanger,
                        )
                    // A known origin that is not a leak always gets the ok pill, even when the
                    // resolver's country differs from both origin and exit. Without a valid
                    // origin, ok requires the resolver's country to equal the exit code. Any other
                    // case gets the neutral elsewhere pill.
                    origin != null || sameAsExit ->
                        BentoPill(text = stringResource(Res.string.ipd_dns_ok), bg = c.lime, fg = c.onLime)
                    else ->
                        BentoPill(text = stringResource(Res.string.ipd_dns_elsewhere), bg = c.surface, fg = c.ink)
                }
            }
        }
    }
}

@Composable
private fun ConnectionRow(pingMs: Int?, serverName: String?, ipv6: String?) {
    val c = Bento.colors
    Row {
        // Each Tile gets weight 1f, so the three share the row width equally. A null ping shows an
        // em dash instead of "N ms".
        Tile(c.surfaceTone, stringResource(Res.string.ipd_ping), Modifier.weight(1f)) {
            Text(
                ltrIsolate(pingMs?.let { "$it ms" } ?: "\u2014"),
                style = BentoType.number(18.sp, FontWeight.Bold),
                color = c.ink,
                maxLines = 1,
            )
        }
        Tile(c.surfaceTone, stringResource(Res.string.ipd_server), Modifier.weight(1f)) {
            // The server name may wrap to two lines and is then cut with an ellipsis. The ping and
            // IPv6 tiles stay on one line.
            Text(
                serverName ?: "\u2014",
                style = BentoType.title(15.sp),
                color = c.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Tile(c.surfaceTone, stringResource(Res.string.ipd_ipv6), Modifier.weight(1f)) {
            // Only whether ipv6 is null decides the on or off label. The address itself is never
            // shown.
            Text(
                stringResource(if (ipv6 != null) Res.string.ipd_ipv6_on else Res.string.ipd_ipv6_off),
                style = BentoType.title(15.sp),
                color = c.ink,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun Tile(tone: BentoTone, caption: String, modifier: Modifier, content: @Composable () -> Unit) {
    // The caption is limited to one line and drawn slightly faded, above whatever content the
    // caller supplies.
    BentoCard(tone = tone, modifier = modifier) {
        Text(caption, style = BentoType.caption(), color = tone.content.copy(alpha = 0.8f), maxLines = 1)
        content()
    }
}
