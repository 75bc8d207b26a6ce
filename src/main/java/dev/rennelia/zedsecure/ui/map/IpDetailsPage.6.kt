/*
 * Renders the IP details screen's two cards from one IpDetails value: a hero card for the public
 * address and a location panel for the country and place. Both composables only read the value and
 * the BentoTheme colors, so they hold no state and have no required call order. The hero's status
 * slot shows a loading indicator while details.loading is set, and only then falls back to the
 * tunnel or direct pill. The location panel builds a single place line from whichever region, city
 * and postal fields are present.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ipd_direct
import dev.rennelia.zedsecure.shared.resources.ipd_hostname
import dev.rennelia.zedsecure.shared.resources.ipd_public_ip
import dev.rennelia.zedsecure.shared.resources.ipd_via_tunnel
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.bento.BentoPanel
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.bento.BentoTheme
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.stringResource

/** Hero card: public IP with its connection pill, optional IPv6 and the hostname. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun Hero(details: IpDetails) {
    val c = BentoTheme.colors
    BentoCard(
        Modifier.fillMaxWidth(),
        padding = 20.dp,
        background = c.indigo.deep,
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
                // viaTunnel only picks the pill's label and colours: lime for the tunnel, the
                // neutral stage chip for a direct connection.
                details.ip != null -> if (details.viaTunnel) {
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
        background = c.blue.surface,
        contentColor = c.blue.content,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flag and its 8.dp spacer appear together only when countryCode is non-null, so
            // the country text starts flush left without a gap otherwise.
            details.countryCode?.let {
                BentoFlag(it, size = 26.dp, corner = 8.dp)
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
}
