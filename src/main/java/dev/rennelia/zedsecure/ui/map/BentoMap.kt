/*
 * Lays out the network-identity screen as one scrolling column: a map stage on top, then a stack
 * of fact tiles, optional notes, a details shortcut and a refresh pill. BentoMapLayout holds no
 * state of its own beyond the scroll position. Everything it shows comes from its parameters, and
 * taps go back out only through onRefresh and onDetails. The vpnOn and connected flags decide
 * which tiles appear. Blank strings and nulls fall back to localized placeholders or a dash.
 * FactTile is the shared tile renderer, and it picks its flag, mark and text sizing from its
 * arguments.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.map.WorldMap
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_chevron_right
import dev.rennelia.zedsecure.shared.resources.ic_fill_public
import dev.rennelia.zedsecure.shared.resources.ic_restart_alt
import dev.rennelia.zedsecure.shared.resources.ipd_open
import dev.rennelia.zedsecure.shared.resources.ipd_open_sum
import dev.rennelia.zedsecure.shared.resources.map_exit
import dev.rennelia.zedsecure.shared.resources.map_ip
import dev.rennelia.zedsecure.shared.resources.map_locating
import dev.rennelia.zedsecure.shared.resources.map_network
import dev.rennelia.zedsecure.shared.resources.map_no_origin
import dev.rennelia.zedsecure.shared.resources.map_ping
import dev.rennelia.zedsecure.shared.resources.map_refresh
import dev.rennelia.zedsecure.shared.resources.map_route
import dev.rennelia.zedsecure.shared.resources.map_server
import dev.rennelia.zedsecure.shared.resources.map_subtitle
import dev.rennelia.zedsecure.shared.resources.map_title
import dev.rennelia.zedsecure.shared.resources.map_unknown
import dev.rennelia.zedsecure.shared.resources.map_vpn_warning
import dev.rennelia.zedsecure.shared.resources.map_you
import dev.rennelia.zedsecure.shared.resources.map_you_saved
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.bento.BentoMetrics
import dev.rennelia.zedsecure.ui.bento.BentoPill
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.BentoTone
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.settings.SettingsArts
import dev.rennelia.zedsecure.ui.settings.SettingsHeader
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Network-identity screen: a world-map panel with the route, followed by one fact tile per
// identity fact, a details shortcut and a refresh button.
@Composable
fun BentoMapLayout(
    contentPadding: PaddingValues, modifier: Modifier,
    countries: List<WorldMap.Country>, origin: MapPoint?, exit: MapPoint?, labels: List<MapLabel>,
    reduceMotion: Boolean, vpnOn: Boolean, connected: Boolean,
    info: NetworkInfo, originCode: String, originLabel: String, exitCode: String, exitLabel: String,
    savedOrigin: Boolean, needsVpnOff: Boolean,
    note: StringResource?, serverName: String?,
    onRefresh: () -> Unit, onDetails: () -> Unit,
) {
    // The palette is read once here and used for every colour below.
    val c = Bento.colors
    // The column scrolls when the fact stack outgrows the space under the map.
    val scroll = rememberScrollState()
    // The background is set before the scroll modifier and the content padding after it, so
    // modifier order decides whether each one applies to the viewport or to the scrolled content.
    Column(
        modifier
            .fillMaxSize()
            .background(c.ground)
            .appVerticalScroll(scroll, contentPadding)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap),
    ) {
        // This sits on top of the spacedBy gap, so the header starts the gap plus 8 dp below the
        // padded top.
        Spacer(Modifier.height(8.dp))
        // The header gets the same scroll state as the column, so it can follow how far the page
        // has scrolled.
        SettingsHeader(
            title = stringResource(Res.string.map_title),
            subtitle = stringResource(Res.string.map_subtitle),
            art = SettingsArts.map,
            scroll = scroll,
        )

        // World map stage with the route, plus route and endpoint pills on top.
        Box(
            Modifier.padding(horizontal = BentoMetrics.gutter).fillMaxWidth().height(300.dp).clip(BentoShapes.card)
                .background(c.stage),
        ) {
            // This is drawn first in the Box, so the caption row, spinner and endpoint pills below
            // paint over the map.
            WorldMapCanvas(
                countries, origin, exit,
                routeColor = c.lime, haloColor = c.onStage, labelColor = c.onStage,
                reduceMotion, labels, Modifier.fillMaxSize(),
            )
            // The caption takes weight 1f, which pushes the ping pill, when present, to the far
            // end of the row.
            Row(
                Modifier.align(Alignment.TopStart).fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(Res.string.map_route).uppercase(), Modifier.weight(1f),
                    color = c.onStage.copy(alpha = 0.85f), style = BentoType.caption,
                )
                // The pill appears only when there is a ping value and connected is true. The dot
                // turns green below 300 ms and uses the mid tone otherwise, so 120 gives green and
                // 450 gives mid.
                info.pingMs?.takeIf { connected }?.let { ms ->
                    BentoPill(
                        "$ms ms", bg = c.chipOnStage, fg = c.onStage,
                        dot = if (ms < 300) c.goodOnStage else c.mid, pulseDot = true,
                    )
                }
            }
            // A centre spinner while the network info is still loading.
            if (info.loading) {
                // This is declared after the canvas and the caption row, so it draws above them at
                // the centre of the stage.
                LoadingIndicator(
                    modifier = Modifier.align(Alignment.Center).size(56.dp),
                    color = c.lime,
                )
            }
            // These pills sit along the bottom edge of the stage, in origin-then-exit reading
            // order.
            Row(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (originLabel.isNotBlank()) {
                    // Only the text before the first comma is kept, so "Paris, France" becomes
                    // "Paris". A label with no comma is shown whole.
                    BentoPill(originLabel.substringBefore(','), bg = c.chipOnStage, fg = c.onStage)
                }
                // The arrow and the lime exit pill come as a pair, so with no exit label the
                // origin pill stands alone without a dangling arrow.
                if (exitLabel.isNotBlank()) {
                    Text("→", color = c.lime, style = BentoType.title(18.sp))
                    BentoPill(exitLabel.substringBefore(','), bg = c.lime, fg = c.onLime)
                }
            }
        }

        // Network-identity fact tiles.
        Column(
            Modifier.padding(horizontal = BentoMetrics.gutter),
            verticalArrangement = Arrangement.spacedBy(BentoMetrics.gap),
        ) {
            // The exit, network, IP, ping and server tiles are shown only while the VPN is on. The
            // origin tile further down is always shown.
            if (vpnOn) {
                // A blank exit label falls back to the "locating" text while info is loading and
                // to "unknown" once loading has finished.
                val exitValue = exitLabel.ifBlank {
                    stringResource(if (info.loading) Res.string.map_locating else Res.string.map_unknown)
                }
                // A blank country code becomes null, so FactTile draws its cookie mark instead of
                // a flag.
                val flag = exitCode.ifBlank { null }
                // A blank ISP string is treated the same as a missing one, which selects the
                // single full-width Exit tile below.
                val netIsp = info.isp?.takeIf { it.isNotBlank() }
                // Exit and Network share a row of equal halves; without an ISP the Exit tile
                // takes the full row.
                if (netIsp != null) {
                    // The Min intrinsic height, combined with fillMaxHeight on both tiles, makes
                    // each half as tall as the taller one. This keeps the pair level when one
                    // value wraps to two lines.
                    Row(
                        Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FactTile(c.blue, stringResource(Res.string.map_exit), exitValue, flag = flag, modifier = Modifier.weight(1f).fillMaxHeight())
                        FactTile(c.cyan, stringResource(Res.string.map_network), netIsp, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    FactTile(c.blue, stringResource(Res.string.map_exit), exitValue, flag = flag, modifier = Modifier.fillMaxWidth())
                }
                // IPv4 is preferred, then IPv6, and a dash is shown when neither is known. An IPv6
                // value contains ':', which gives it FactTile's smaller, wrapping style.
                FactTile(c.violet, stringResource(Res.string.map_ip), info.ipv4 ?: info.ipv6 ?: "—", numeric = true, modifier = Modifier.fillMaxWidth())
                if (connected) {
                    // Ping and Server share a row too.
                    Row(
                        Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(BentoMetrics.gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A missing ping shows a dash. A present one is shown as, for example, "42
                        // ms", on one line at full size because it contains no ':'.
                        FactTile(c.coral, stringResource(Res.string.map_ping), info.pingMs?.let { "$it ms" } ?: "—", numeric = true, modifier = Modifier.weight(1f).fillMaxHeight())
                        FactTile(c.surfaceTone, stringResource(Res.string.map_server), serverName ?: "—", modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
            // The saved-origin title is used only when the VPN is on and savedOrigin is set. With
            // the VPN off, the plain title is always used.
            val originTitle = stringResource(if (vpnOn && savedOrigin) Res.string.map_you_saved else Res.string.map_you)
            // Unlike the exit tile, the fallback here does not depend on loading. It shows "no
            // origin" with the VPN on and "unknown" with it off.
            val originValue = originLabel.ifBlank {
                stringResource(if (vpnOn) Res.string.map_no_origin else Res.string.map_unknown)
            }
            // The origin tile follows the same flag rule as the exit tile, where a blank code
            // gives the cookie mark.
            FactTile(c.surfaceTone, originTitle, originValue, flag = originCode.ifBlank { null }, modifier = Modifier.fillMaxWidth())

            // The warning uses the danger colour and sits inset 6 dp to line up with the note text
            // below.
            if (needsVpnOff) {
                Text(
                    stringResource(Res.string.map_vpn_warning), Modifier.padding(horizontal = 6.dp),
                    color = c.danger, style = BentoType.body,
                )
            }
            // The note is optional. When it is null, nothing is drawn and no gap is reserved for
            // it.
            note?.let {
                Text(stringResource(it), Modifier.padding(horizontal = 6.dp), color = c.muted, style = BentoType.body)
            }

            // Shortcut to the details screen.
            Row(
                Modifier.fillMaxWidth().clip(BentoShapes.small).background(c.surface).clickable(role = Role.Button, onClick = onDetails)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is a 40 dp badge holding the globe icon, tinted with the violet tone's
                // container and content colours.
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(14.dp)).background(c.violet.container),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null because the row's text already names the
                    // action, and the whole row is the click target.
                    Icon(painterResource(Res.drawable.ic_fill_public), null, Modifier.size(22.dp), tint = c.violet.content)
                }
                Spacer(Modifier.width(12.dp))
                // The text column takes the remaining width, which keeps the chevron pinned to the
                // end. The summary may use two lines before it ellipsizes.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(stringResource(Res.string.ipd_open), color = c.ink, style = BentoType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(stringResource(Res.string.ipd_open_sum), color = c.muted, style = BentoType.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(8.dp))
                Icon(painterResource(Res.drawable.ic_chevron_right), null, Modifier.size(20.dp), tint = c.muted)
            }

            // Refresh: a solid lime pill across the full width.
            Row(
                Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(27.dp)).background(c.lime)
                    .clickable(role = Role.Button, onClick = onRefresh),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
            ) {
                // The pill's 27 dp corner radius is half of its 54 dp height, which rounds each
                // end into a full semicircle. The icon and the label are centred together.
                Icon(painterResource(Res.drawable.ic_restart_alt), null, Modifier.size(20.dp), tint = c.onLime)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(Res.string.map_refresh), color = c.onLime, style = MaterialTheme.typography.titleMedium)
            }
            // This leaves extra space after the refresh pill so it does not end flush with the
            // bottom padding.
            Spacer(Modifier.height(20.dp))
        }
    }
}

// A fact tile: a caption above the value, with a country flag when one is given.
@Composable
private fun FactTile(
    tone: BentoTone,
    caption: String,
    value: String,
    modifier: Modifier = Modifier,
    flag: String? = null,
    numeric: Boolean = false,
) {
    // The tile shape is small with 14 dp of inner padding and a 96 dp decorative mark. The cookie
    // mark is passed only when no flag is given, so a tile never shows both.
    BentoCard(
        tone,
        modifier,
        shape = BentoShapes.small,
        contentPadding = PaddingValues(14.dp),
        decorationSize = 96.dp,
        decoration = if (flag == null) MaterialShapes.Cookie4Sided else null, // cookie mark for facts without a flag
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The caption is held to a single line in the tone's content colour at 80% alpha, to set
        // it below the value.
        Text(caption, color = tone.content.copy(alpha = 0.8f), style = BentoType.caption, maxLines = 1)
        // The optional flag and the value share a row, centred vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (flag != null) {
                // The flag is followed by an 8 dp spacer. Both are skipped entirely when flag is
                // null, so the value starts at the tile's edge.
                BentoFlag(flag, Modifier, 30.dp, 10.dp)
                Spacer(Modifier.width(8.dp))
            }
            // There are three cases. A numeric value with no ':', such as "42 ms", is 19 sp on one
            // line with no wrap and ellipsizes if too long. A numeric value with a ':', such as an
            // IPv6 address, drops to 15 sp and may wrap to two lines. Plain text is 19 sp and
            // wraps to at most two lines. Only numeric values pass through ltrIsolate.
            Text(
                // Numeric values use tabular figures and a smaller size when they contain ':';
                // text values may wrap to a second line.
                if (numeric) value.ltrIsolate() else value, color = tone.content,
                style = BentoType.title(if (numeric && value.contains(':')) 15.sp else 19.sp).let { if (numeric) it.copy(fontFeatureSettings = "tnum") else it },
                maxLines = if (numeric && !value.contains(':')) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = !numeric || value.contains(':'),
            )
        }
    }
}
