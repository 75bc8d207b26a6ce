/*
 * Renders the DNS and connection sections of an IP details screen as Bento cards. DnsCard picks
 * one state from the connection flag, the DNS check result and the loading flag. For a real
 * resolver it compares the resolver's country with an origin code and an exit code to choose a
 * leak, ok or elsewhere pill. ConnectionRow lays out three equal Tiles for ping, server and IPv6.
 * Each Tile is a card with a caption above the caller's content, and all colors come from
 * BentoColors.get().
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.DnsCheck
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_dns
import dev.rennelia.zedsecure.shared.resources.ipd_dns_answer
import dev.rennelia.zedsecure.shared.resources.ipd_dns_country
import dev.rennelia.zedsecure.shared.resources.ipd_dns_elsewhere
import dev.rennelia.zedsecure.shared.resources.ipd_dns_fake
import dev.rennelia.zedsecure.shared.resources.ipd_dns_fake_chip
import dev.rennelia.zedsecure.shared.resources.ipd_dns_failed
import dev.rennelia.zedsecure.shared.resources.ipd_dns_leak
import dev.rennelia.zedsecure.shared.resources.ipd_dns_offline
import dev.rennelia.zedsecure.shared.resources.ipd_dns_ok
import dev.rennelia.zedsecure.shared.resources.ipd_dns_resolver
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6_off
import dev.rennelia.zedsecure.shared.resources.ipd_ipv6_on
import dev.rennelia.zedsecure.shared.resources.ipd_ping
import dev.rennelia.zedsecure.shared.resources.ipd_server
import dev.rennelia.zedsecure.shared.resources.map_locating
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoColors
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.bento.BentoTone
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

// Members used here, declared elsewhere in this file:
// private fun InfoRow(label: String, value: String?, ink: Color, muted: Color, numeric: Boolean = false)
// private fun countryLabel(code: String?, fallback: String?): String

@Composable
private fun DnsCard(dns: DnsCheck?, connected: Boolean, loading: Boolean, originCode: String, exitCode: String?) {
    val c = BentoColors.get()
    val tone = BentoTone.Surface
    BentoCard(tone = tone) {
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
            dns.fake -> {
                InfoRow(
                    stringResource(Res.string.ipd_dns_answer),
                    dns.resolverIp,
                    tone.content,
                    tone.content.copy(alpha = 0.8f),
                    numeric = true,
                )
                BentoPill(label = stringResource(Res.string.ipd_dns_fake_chip), bg = c.lime, fg = c.onLime)
                Text(stringResource(Res.string.ipd_dns_fake), style = BentoType.body(), color = tone.content)
            }
            else -> {
                val server = listOfNotNull(dns.resolverIp, dns.isp).joinToString(" \u00b7 ")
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
                val leak = origin != null && dns.countryCode == origin && exitCode != origin
                // Worked example: originCode " de" becomes "DE". A resolver in "DE" with exit "NL"
                // is a leak. With exit "DE" there is no leak, and sameAsExit is true.
                val sameAsExit = dns.countryCode != null && dns.countryCode == exitCode
                when {
                    leak ->
                        BentoPill(
                            label = stringResource(Res.string.ipd_dns_leak, countryLabel(origin, null)),
                            bg = c.danger,
                            fg = c.onDanger,
                        )
                    // A known origin that is not a leak always gets the ok pill, even when the
                    // resolver's country differs from both origin and exit. Without a valid
                    // origin, ok requires the resolver's country to equal the exit code. Any other
                    // case gets the neutral elsewhere pill.
                    origin != null || sameAsExit ->
                        BentoPill(label = stringResource(Res.string.ipd_dns_ok), bg = c.lime, fg = c.onLime)
                    else ->
                        BentoPill(label = stringResource(Res.string.ipd_dns_elsewhere), bg = c.surface, fg = c.ink)
                }
            }
        }
    }
}

@Composable
private fun ConnectionRow(pingMs: Int?, serverName: String?, ipv6: String?) {
    val c = BentoColors.get()
    Row {
        // Each Tile gets weight 1f, so the three share the row width equally. A null ping shows an
        // em dash instead of "N ms".
        Tile(BentoTone.Surface, stringResource(Res.string.ipd_ping), Modifier.weight(1f)) {
            Text(
                ltrIsolate(pingMs?.let { "$it ms" } ?: "\u2014"),
                style = BentoType.number(18.sp, FontWeight.Bold),
                color = c.ink,
                maxLines = 1,
            )
        }
        Tile(BentoTone.Surface, stringResource(Res.string.ipd_server), Modifier.weight(1f)) {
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
        Tile(BentoTone.Surface, stringResource(Res.string.ipd_ipv6), Modifier.weight(1f)) {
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
