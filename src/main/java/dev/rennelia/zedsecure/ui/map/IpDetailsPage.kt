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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_restart_alt
import dev.rennelia.zedsecure.shared.resources.ipd_failed
import dev.rennelia.zedsecure.shared.resources.ipd_sources
import dev.rennelia.zedsecure.shared.resources.ipd_sources_tunnel
import dev.rennelia.zedsecure.shared.resources.ipd_subtitle
import dev.rennelia.zedsecure.shared.resources.ipd_title
import dev.rennelia.zedsecure.shared.resources.map_refresh
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoPageHeader
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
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
            if (details.failed && !details.loading) {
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
            DnsCard(details.dns, connected, details.loading, originCode, details.countryCode)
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
                    if (details.viaTunnel) Res.string.ipd_sources_tunnel else Res.string.ipd_sources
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
