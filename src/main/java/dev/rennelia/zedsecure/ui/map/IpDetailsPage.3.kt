/*
 * Renders the detail cards of an IP lookup: network metadata rows, reputation chips, the registry
 * record and a DNS resolver check. Each private composable takes its palette from Bento.colors and
 * wraps its content in a small-shaped BentoCard with 14dp padding, headed by an upper-cased
 * SectionTitle. Data flows one way: the IpDetails, IpFlags, IpRegistry and DnsCheck models come
 * in, labels are resolved with stringResource, and the values are drawn through MetaRow, chips or
 * notes. DnsCard hands the verdict decision to dnsVerdict and only maps its result to a note.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.DnsCheck
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.data.net.IpFlags
import dev.rennelia.zedsecure.data.net.IpRegistry
import dev.rennelia.zedsecure.data.net.IpUsage
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_abuse_no
import dev.rennelia.zedsecure.shared.resources.ipd_abuse_yes
import dev.rennelia.zedsecure.shared.resources.ipd_area_block
import dev.rennelia.zedsecure.shared.resources.ipd_asn
import dev.rennelia.zedsecure.shared.resources.ipd_coords
import dev.rennelia.zedsecure.shared.resources.ipd_dc_no
import dev.rennelia.zedsecure.shared.resources.ipd_dc_yes
import dev.rennelia.zedsecure.shared.resources.ipd_dns_detected
import dev.rennelia.zedsecure.shared.resources.ipd_dns_ecs
import dev.rennelia.zedsecure.shared.resources.ipd_dns_egress
import dev.rennelia.zedsecure.shared.resources.ipd_dns_filtered
import dev.rennelia.zedsecure.shared.resources.ipd_dns_full
import dev.rennelia.zedsecure.shared.resources.ipd_dns_probing
import dev.rennelia.zedsecure.shared.resources.ipd_dns_provider
import dev.rennelia.zedsecure.shared.resources.ipd_dns_unknown
import dev.rennelia.zedsecure.shared.resources.ipd_dns_unverifiable
import dev.rennelia.zedsecure.shared.resources.ipd_isp
import dev.rennelia.zedsecure.shared.resources.ipd_org
import dev.rennelia.zedsecure.shared.resources.ipd_proxy_no
import dev.rennelia.zedsecure.shared.resources.ipd_proxy_yes
import dev.rennelia.zedsecure.shared.resources.ipd_range
import dev.rennelia.zedsecure.shared.resources.ipd_reg_changed
import dev.rennelia.zedsecure.shared.resources.ipd_reg_handle
import dev.rennelia.zedsecure.shared.resources.ipd_reg_owner
import dev.rennelia.zedsecure.shared.resources.ipd_tor_no
import dev.rennelia.zedsecure.shared.resources.ipd_tor_yes
import dev.rennelia.zedsecure.shared.resources.ipd_usage
import dev.rennelia.zedsecure.shared.resources.ipd_vpn_named
import dev.rennelia.zedsecure.shared.resources.ipd_vpn_no
import dev.rennelia.zedsecure.shared.resources.ipd_vpn_yes
import dev.rennelia.zedsecure.shared.resources.sec_dns
import dev.rennelia.zedsecure.shared.resources.sec_network
import dev.rennelia.zedsecure.shared.resources.sec_registry
import dev.rennelia.zedsecure.shared.resources.sec_reputation
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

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
    BentoCard(c.surfaceTone, shape = BentoShapes.small(), padding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(stringResource(Res.string.sec_network).uppercase(), c)
        // Dividers go between rows only, so the first row has none above it.
        for ((index, row) in rows.withIndex()) {
            if (index > 0) MetaDivider(c)
            MetaRow(label = row.first, value = row.second.first, c = c, mono = row.second.second)
        }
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
    BentoCard(c.surfaceTone, shape = BentoShapes.small(), padding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(stringResource(Res.string.sec_reputation).uppercase(), c)
        BentoChipWrap(chips = chips, spacing = 6.dp, lineSpacing = 6.dp) { (active, label) ->
            BentoChip(label, tone = c.flagColor(active), small = true)
        }
    }
}

/** Registry record for the address; the range row is shown only when [showRange] is set. */
@Composable
private fun RegistryCard(registry: IpRegistry, showRange: Boolean) {
    val c = Bento.colors
    BentoCard(c.surfaceTone, shape = BentoShapes.small(), padding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(stringResource(Res.string.sec_registry).uppercase(), c)
        // Owner and handle rows are always drawn; a null value becomes an empty string rather than
        // hiding the row.
        MetaRow(stringResource(Res.string.ipd_reg_owner), registry.owner.orEmpty(), c)
        MetaRow(stringResource(Res.string.ipd_reg_handle), registry.handle.orEmpty(), c, mono = true)
        registry.changed?.let { MetaRow(stringResource(Res.string.ipd_reg_changed), it, c, mono = true) }
        // The range row needs both showRange and a non-null range.
        if (showRange) registry.range?.let { MetaRow(stringResource(Res.string.ipd_area_block), it, c, mono = true) }
    }
}

/** DNS resolver check, compared against the origin while connected and against the exit while idle. */
@Composable
private fun DnsCard(
    dns: DnsCheck?,
    connected: Boolean,
    loading: Boolean,
    originCode: String?,
    exitCode: String?,
) {
    val c = Bento.colors
    val tone = c.cyan
    BentoCard(tone, shape = BentoShapes.small(), padding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(stringResource(Res.string.sec_dns).uppercase(), c)
        // The verdict is null when there is no probe result or the resolver has no org. Otherwise,
        // the org is judged against the origin code while connected and against the exit code
        // while idle.
        val verdict = dns?.org?.let { org ->
            val reference = if (connected) originCode else exitCode
            dnsVerdict(connected, org, reference)
        }
        // The value is greyed only when a probe returned but gave no verdict. A missing probe is
        // shown as probing or unknown without greying.
        val greyed = verdict == null && dns != null
        // The label wording switches with the connection state, while the value below comes from
        // the same probe data in both states.
        val label = if (connected) stringResource(Res.string.ipd_dns_provider)
            else stringResource(Res.string.ipd_dns_detected)
        // With no result yet, "probing" shows while loading and "unknown" after that; a result
        // without an org also reads "unknown".
        val value = when {
            dns == null -> if (loading) stringResource(Res.string.ipd_dns_probing)
                else stringResource(Res.string.ipd_dns_unknown)
            else -> dns.org ?: stringResource(Res.string.ipd_dns_unknown)
        }
        MetaRow(label = label, value = value, c = c, mono = true, greyValue = greyed)
        // The egress row is added only when the probe reported an egress address.
        if (dns?.egress != null) MetaRow(stringResource(Res.string.ipd_dns_egress), dns.egress, c, mono = true)
        // A Filtered verdict is the only one drawn in the alarm tone. Unverifiable uses an
        // editorial note instead of a translation card, and a null verdict adds nothing.
        when (verdict) {
            DnsVerdict.Filtered -> TranslationCard(stringResource(Res.string.ipd_dns_filtered), tone = c.deathRed)
            DnsVerdict.Ecs -> TranslationCard(stringResource(Res.string.ipd_dns_ecs))
            DnsVerdict.ThroughVpn -> TranslationCard(stringResource(Res.string.ipd_dns_full))
            DnsVerdict.Unverifiable -> EditorialNote(stringResource(Res.string.ipd_dns_unverifiable), c)
            null -> Unit
        }
    }
}
