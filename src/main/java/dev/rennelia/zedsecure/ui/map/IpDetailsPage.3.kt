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
