/*
 * Lays out the map screen entirely from values passed in by the caller, and keeps no state of its
 * own beyond the scroll position. GlassMapLayout stacks a header, a fixed-height map box with
 * overlay chips, a grouped details card, an optional warning and footnote, and a refresh button.
 * MapChip draws the small overlay capsules. InfoRow turns each detail into a badge row.
 * RefreshButton is the only control on the screen, and it hands the tap to the caller's onRefresh.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.map.WorldMap
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.map_exit
import dev.rennelia.zedsecure.shared.resources.map_ip
import dev.rennelia.zedsecure.shared.resources.map_locating
import dev.rennelia.zedsecure.shared.resources.map_network
import dev.rennelia.zedsecure.shared.resources.map_no_origin
import dev.rennelia.zedsecure.shared.resources.map_ping
import dev.rennelia.zedsecure.shared.resources.map_refresh
import dev.rennelia.zedsecure.shared.resources.map_route
import dev.rennelia.zedsecure.shared.resources.map_server
import dev.rennelia.zedsecure.shared.resources.map_title
import dev.rennelia.zedsecure.shared.resources.map_unknown
import dev.rennelia.zedsecure.shared.resources.map_vpn_warning
import dev.rennelia.zedsecure.shared.resources.map_you
import dev.rennelia.zedsecure.shared.resources.map_you_saved
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.glass.GlassBadge
import dev.rennelia.zedsecure.ui.glass.GlassFooter
import dev.rennelia.zedsecure.ui.glass.GlassGroup
import dev.rennelia.zedsecure.ui.glass.GlassIcons
import dev.rennelia.zedsecure.ui.glass.GlassRow
import dev.rennelia.zedsecure.ui.glass.GlassSettingsHeader
import dev.rennelia.zedsecure.ui.glass.GlassShapes
import dev.rennelia.zedsecure.ui.glass.GlassSpinner
import dev.rennelia.zedsecure.ui.glass.GlassType
import dev.rennelia.zedsecure.ui.glass.IosColors
import dev.rennelia.zedsecure.ui.glass.glassHighlight
import dev.rennelia.zedsecure.ui.glass.glassModule
import dev.rennelia.zedsecure.ui.glass.glassPress
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import java.util.Locale
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The Map screen: a world map (see [WorldMapCanvas]) inside a glass module with route chips,
 * a grouped glass card of network details, a refresh capsule, and a warning when the VPN
 * needs to be turned off.
 */
@Composable
fun GlassMapLayout(
    contentPadding: PaddingValues,
    modifier: Modifier,
    countries: List<WorldMap.Country>,
    origin: MapPoint?,
    exit: MapPoint?,
    labels: List<MapLabel>,
    reduceMotion: Boolean,
    vpnOn: Boolean,
    connected: Boolean,
    info: NetworkInfo,
    originCode: String,
    originLabel: String,
    exitCode: String,
    exitLabel: String,
    savedOrigin: Boolean,
    needsVpnOff: Boolean,
    note: StringResource?,
    serverName: String?,
    onRefresh: () -> Unit,
) {
    // The palette is read once and reused below, including the dark check that picks the land edge
    // alpha of 0.85 or 0.7.
    val c = Glass.colors
    // The state is remembered so the scroll offset survives recomposition, and it is shared with
    // appVerticalScroll along with the same contentPadding.
    val scrollState = rememberScrollState()

    // Padding comes after the scroll modifier, so it insets the scrolled content rather than
    // shrinking the scrolling viewport.
    Column(
        modifier
            .fillMaxSize()
            .appVerticalScroll(scrollState, contentPadding)
            .padding(contentPadding)
    ) {
        Spacer(Modifier.height(8.dp))
        GlassSettingsHeader(stringResource(Res.string.map_title))

        // The floating rounded map module.
        Box(
            Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .height(300.dp)
                .glassModule(c, shape = GlassShapes.cell),
        ) {
            // The canvas is the first child of the Box, so the chip rows and spinner declared
            // after it draw on top of the map.
            WorldMapCanvas(
                countries, origin, exit,
                routeColor = c.tint,
                labelColor = c.label,
                haloColor = c.label.copy(alpha = if (c.dark) 0.85f else 0.7f),
                reduceMotion = reduceMotion,
                labels = labels,
                modifier = Modifier.fillMaxSize(),
            )

            // Route title and live ping chip.
            Row(
                Modifier.align(Alignment.TopStart).fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(Res.string.map_route).uppercase(),
                    color = c.label2,
                    style = GlassType.footnote().copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.weight(1f),
                )
                // Copying the value into a local lets the null check smart-cast it for pingColor.
                // A ping of 42 shows as "42 ms", and Locale.US keeps the digits ASCII under any
                // device locale.
                val ping = info.pingMs
                if (connected && ping != null) {
                    MapChip(ltrIsolate(String.format(Locale.US, "%d ms", ping)), dot = c.pingColor(ping))
                }
            }

            // The spinner only overlays the centre while loading; the map and chips are still
            // drawn underneath.
            if (info.loading) {
                GlassSpinner(c.tint, Modifier.align(Alignment.Center))
            }

            // Route chips: origin city → exit city.
            Row(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the text before the first comma is shown, so "Berlin, Germany" becomes
                // "Berlin", and a label without a comma is kept whole. With no exit label, the
                // origin chip stands alone with no chevron.
                if (originLabel.isNotBlank()) MapChip(originLabel.substringBefore(','), dot = null)
                if (exitLabel.isNotBlank()) {
                    Icon(GlassIcons.chevronRight, null, Modifier.size(14.dp), tint = c.tint)
                    MapChip(exitLabel.substringBefore(','), dot = c.tint)
                }
            }
        }

        // Grouped details card; the exit rows are shown only while the VPN is on.
        GlassGroup(dividerInset = 58.dp) {
            // When the VPN is off, the card holds only the origin row at the bottom.
            if (vpnOn) {
                // A blank exit label reads as "locating" while info is loading and as "unknown"
                // once it is not.
                val exitValue = if (exitLabel.isBlank()) stringResource(
                    if (info.loading) Res.string.map_locating else Res.string.map_unknown
                ) else exitLabel
                InfoRow(
                    stringResource(Res.string.map_exit), exitValue,
                    IosColors.blue(false), GlassIcons.pin,
                    flag = exitCode.takeIf { it.isNotBlank() },
                )
                // The network row is skipped entirely when isp is null or blank, not shown with a
                // placeholder.
                info.isp?.takeIf { it.isNotBlank() }
                    ?.let { InfoRow(stringResource(Res.string.map_network), it, IosColors.teal(false), GlassIcons.antenna) }
                // IPv4 is preferred, IPv6 is the fallback, and a dash shows when neither is known.
                InfoRow(
                    stringResource(Res.string.map_ip),
                    ltrIsolate(info.ipv4 ?: info.ipv6 ?: "—"),
                    IosColors.indigo(false), GlassIcons.globe,
                )
                // Ping and server rows appear only while connected; inside them a missing ping or
                // server name shows a dash.
                if (connected) {
                    InfoRow(
                        stringResource(Res.string.map_ping),
                        info.pingMs?.let { ltrIsolate(String.format(Locale.US, "%d ms", it)) } ?: "—",
                        IosColors.orange(false), GlassIcons.bolt,
                    )
                    InfoRow(stringResource(Res.string.map_server), serverName ?: "—", IosColors.gray(false), GlassIcons.server)
                }
            }

            // The "saved" wording is used only when the VPN is on and the origin came from a saved
            // value; otherwise the plain label applies.
            val youLabel = stringResource(if (vpnOn && savedOrigin) Res.string.map_you_saved else Res.string.map_you)
            // A blank origin reads as "no origin" while the VPN is on and as "unknown" when it is
            // off.
            val originValue = originLabel.ifBlank {
                stringResource(if (vpnOn) Res.string.map_no_origin else Res.string.map_unknown)
            }
            InfoRow(
                youLabel, originValue, IosColors.green(false),
                GlassIcons.house, flag = originCode.takeIf { it.isNotBlank() },
            )
        }

        // Warning shown when the VPN needs to be turned off.
        if (needsVpnOff) {
            // Side padding of 36 dp lines the red warning text up with the card contents above it.
            Text(
                stringResource(Res.string.map_vpn_warning),
                color = c.red,
                style = GlassType.footnote(),
                modifier = Modifier.padding(start = 36.dp, top = 8.dp, end = 36.dp),
            )
        }
        // The note is optional and is rendered as a footnote only when the caller supplies a
        // resource.
        if (note != null) GlassFooter(stringResource(note))

        Spacer(Modifier.height(20.dp))
        // Both spacers around the button are fixed, so it always sits at the end of the scrolled
        // content, not pinned to the screen.
        RefreshButton(onRefresh)
        Spacer(Modifier.height(24.dp))
    }
}

/** A capsule chip with an optional colored dot and semibold single-line text. */
@Composable
private fun MapChip(text: String, dot: Color?) {
    // Height is fixed at 30 dp, and the text is limited to one line with an ellipsis, so long city
    // names cannot make a chip taller.
    val c = Glass.colors
    Row(
        Modifier
            .height(30.dp)
            .clip(GlassShapes.capsule)
            .background(c.sheet)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The origin chip passes null and so gets no dot. The exit chip uses the accent colour,
        // and the ping chip's dot comes from pingColor.
        if (dot != null) Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Text(
            text,
            color = c.label,
            style = GlassType.footnote().copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Wraps GlassRow with a coloured icon badge on the leading side. The trailing flag lambda is built
 * only when flag is non-null, so rows without a country code pass null and get no trailing
 * content.
 */
@Composable
private fun InfoRow(title: String, value: String, color: Color, icon: ImageVector, flag: String? = null) {
    val c = Glass.colors
    GlassRow(
        title = title,
        value = value,
        leadingSlot = { GlassBadge(color, icon = icon) },
        trailingSlot = flag?.let {
            { BentoFlag(code = it, width = 22.dp, height = 11.dp, fill = c.fill2, ink = c.label) }
        },
    )
}

/** Accent-tinted glowing capsule button that triggers a refresh. */
@Composable
private fun RefreshButton(onRefresh: () -> Unit) {
    val c = Glass.colors
    // The same interaction source feeds both glassPress and clickable, so the press effect follows
    // real taps even though clickable draws no indication of its own.
    val interaction = remember { MutableInteractionSource() }
    val shape = GlassShapes.capsule
    // Modifier order matters here. The shadow is drawn with clip=false before clip, so the tinted
    // glow spreads outside the capsule. The tint background is laid down first, and a white sheen
    // fading from 24% at the top to transparent at 52% of the height is drawn over it. The
    // highlight outline is drawn last.
    Row(
        Modifier
            .padding(horizontal = 16.dp)
            .glassPress(interaction)
            .fillMaxWidth()
            .height(54.dp)
            .shadow(
                elevation = 12.dp, shape = shape, clip = false,
                ambientColor = c.tint.copy(alpha = 0.5f),
                spotColor = c.tint.copy(alpha = 0.5f),
            )
            .clip(shape)
            .background(c.tint)
            .background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.24f),
                    0.52f to Color.Transparent,
                )
            )
            .glassHighlight(shape, Color.White.copy(alpha = 0.55f))
            .clickable(interaction, null, role = Role.Button, onClick = onRefresh),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the text beside it already names the action for
        // accessibility services.
        Icon(GlassIcons.refresh, null, Modifier.size(18.dp), tint = Color.White)
        Text(stringResource(Res.string.map_refresh), color = Color.White, style = GlassType.headline())
    }
}
