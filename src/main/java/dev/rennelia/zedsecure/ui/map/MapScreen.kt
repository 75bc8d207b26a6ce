/*
 * Renders the map tab by combining VpnManager status, a polled check for any VPN on the device,
 * and MapViewModel's public IP lookup into an origin and an exit country, each with a label. Those
 * codes become map anchors, which go to one of three layouts: the Glass layout, the Bento layout
 * (which also has an IP details page), or the default world canvas with a floating status card. A
 * lookup made with no VPN active is passed up through onRealLocation, so the caller can hand back
 * savedOriginCode and savedOriginLabel. While a VPN hides the real address, those saved values
 * stand in for the origin. The private helpers at the end build the card rows, the stats, the sea
 * captions and the "City, Country" labels.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.rennelia.zedsecure.core.AutoSelect
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.data.map.WorldMap
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.map_exit
import dev.rennelia.zedsecure.shared.resources.map_no_origin
import dev.rennelia.zedsecure.shared.resources.map_offline_here
import dev.rennelia.zedsecure.shared.resources.map_other_vpn
import dev.rennelia.zedsecure.shared.resources.map_ping
import dev.rennelia.zedsecure.shared.resources.map_sea_caspian
import dev.rennelia.zedsecure.shared.resources.map_sea_persian_gulf
import dev.rennelia.zedsecure.shared.resources.map_server
import dev.rennelia.zedsecure.shared.resources.map_subtitle
import dev.rennelia.zedsecure.shared.resources.map_title
import dev.rennelia.zedsecure.shared.resources.map_unknown
import dev.rennelia.zedsecure.shared.resources.map_vpn_off_unknown
import dev.rennelia.zedsecure.shared.resources.map_you
import dev.rennelia.zedsecure.shared.resources.map_you_saved
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.components.PageBackButton
import dev.rennelia.zedsecure.ui.components.ProvidePageBack
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.platform.BackHandler
import dev.rennelia.zedsecure.ui.theme.Personalization
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Period of the loop in MapScreen that rechecks VpnManager.deviceVpnActive. Each tick runs on
 * Dispatchers.Default, so a smaller value means more frequent background checks and quicker
 * detection of another VPN starting or stopping.
 */
private const val VPN_POLL_MS = 2_000L

/**
 * "Map" tab: a world map marking the user's origin and the VPN exit, with a
 * status card floating over it. Uses the Glass or Bento layout when active.
 */
@Composable
fun MapScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = false,
    ipApiUrl: String = "",
    personalization: Personalization = Personalization.Default,
    savedOriginCode: String = "",
    savedOriginLabel: String = "",
    onRealLocation: (code: String, label: String) -> Unit = { _, _ -> },
    vm: MapViewModel = viewModel { MapViewModel() },
) {
    val vpn by VpnManager.status.collectAsStateWithLifecycle()
    // Only the fully Connected state counts here. Transitions are excluded, so the ping and server
    // stats and the details page's tunnelUp flag appear only once the tunnel is actually up.
    val connected = vpn.state == ConnectionState.Connected
    // Our own tunnel is up or changing state.
    val ownTunnel = vpn.state.isActive() || vpn.state.isTransitioning()
    // Whether any VPN is active on the device (ours included), polled every
    // VPN_POLL_MS off the main thread.
    var deviceVpn by remember { mutableStateOf(VpnManager.deviceVpnActive()) }
    // Keyed on Unit, so the loop starts once when MapScreen enters composition and is cancelled
    // when it leaves. The first value comes from the remember initializer, and each later value
    // arrives after a VPN_POLL_MS delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(VPN_POLL_MS)
            deviceVpn = withContext(Dispatchers.Default) { VpnManager.deviceVpnActive() }
        }
    }
    // True if our tunnel is active or changing, or if the last poll saw any VPN on the device.
    // Almost every endpoint decision below branches on this value.
    val vpnOn = ownTunnel || deviceVpn
    val countries by vm.countries.collectAsStateWithLifecycle()
    val info by vm.info.collectAsStateWithLifecycle()

    // Use the custom IP lookup endpoint when one is set.
    LaunchedEffect(ipApiUrl) { vm.setPreferredIpApiUrl(ipApiUrl.takeIf { it.isNotBlank() }) }

    // Refresh the lookup on entry and whenever the tunnel, its session or the
    // auto-selected exit changes.
    val autoSession by AutoSelect.session.collectAsStateWithLifecycle()
    // A missing auto-select session maps to 0, so the refresh key stays stable when auto-select is
    // not in use. A new exitGeneration reruns the lookup even though the tunnel state has not
    // changed.
    val exitGeneration = autoSession?.exitGeneration ?: 0
    // Any key change restarts the effect and calls vm.refresh. For example, a reconnect that ends
    // with connected true again still yields a new sessionId, which triggers a fresh lookup.
    LaunchedEffect(connected, vpn.sessionId, vpnOn, exitGeneration) {
        vm.refresh()
    }

    // A finished lookup made with no VPN active is the user's real location;
    // pass it up so it can be remembered.
    LaunchedEffect(vpnOn, info) {
        val code = info.countryCode
        // All four checks must hold, so a lookup still loading, or one that reports a VPN, is
        // never saved as the real location. Example: with vpnOn false, underVpn false, loading
        // false, code "gb", city "London" and country "United Kingdom", the callback receives
        // ("GB", "London, United Kingdom"). The effect also reruns whenever info changes, so the
        // same values can be reported more than once.
        if (!vpnOn && !info.underVpn && !info.loading && !code.isNullOrBlank()) {
            onRealLocation(
                code.uppercase(Locale.ROOT),
                locationLabel(info.city, info.country),
            )
        }
    }

    // Falls back to the theme's primary color when personalization sets no connected color. The
    // accent colors the exit dot and the route badge.
    val accent = personalization.connectedColor ?: MaterialTheme.colorScheme.primary
    // Tertiary marks the origin side: the hollow origin dot and the left side of the route badge.
    val leakTint = MaterialTheme.colorScheme.tertiary
    val landColor = MaterialTheme.colorScheme.onSurface

    // With a VPN on, the origin is the saved one and a lookup made under the
    // VPN describes the exit. With no VPN, the lookup is the origin unless it
    // reports being under a VPN.
    val lookupIsExit = info.underVpn
    // Example: with vpnOn true, the saved code is used even when it is blank. With vpnOn false but
    // a lookup reporting underVpn, the result is blank, so no origin is drawn. Otherwise the
    // lookup's code is used as the real origin.
    val connectedCountry = when {
        vpnOn -> savedOriginCode
        lookupIsExit -> ""
        else -> info.countryCode ?: ""
    }
    val originLabel = when {
        vpnOn -> savedOriginLabel
        lookupIsExit -> ""
        else -> locationLabel(info.city, info.country)
    }
    // An exit exists only when both sides agree a VPN is on. For example, with vpnOn true but
    // underVpn false (a lookup that does not reflect the tunnel yet), serverCountry stays blank
    // and no exit anchor is drawn.
    val serverCountry = if (vpnOn) {
        if (lookupIsExit) info.countryCode ?: "" else ""
    } else {
        ""
    }
    val exitLabel = when {
        !vpnOn -> ""
        lookupIsExit -> locationLabel(info.city, info.country)
        else -> ""
    }
    // VPN on but no origin saved: the user is asked to turn the VPN off so the
    // real location can be read.
    val needsVpnOff = vpnOn && savedOriginCode.isBlank()

    // When anchorOf returns null, no origin marker is drawn. The MapPoint carries the code
    // uppercased with Locale.ROOT, so the result does not depend on the device locale's casing
    // rules.
    val originAnchor = WorldMap.anchorOf(countries, connectedCountry)
        ?.let { (lon, lat) ->
            MapPoint(lon.toFloat(), lat.toFloat(), originLabel, connectedCountry.uppercase(Locale.ROOT))
        }
    // Built the same way as the origin anchor. A blank serverCountry goes straight into anchorOf,
    // and a null result means no exit marker is drawn.
    val exitAnchor = WorldMap.anchorOf(countries, serverCountry)
        ?.let { (lon, lat) ->
            MapPoint(lon.toFloat(), lat.toFloat(), exitLabel, serverCountry.uppercase(Locale.ROOT))
        }
    // Fixed sea captions: longitude, latitude and caption width in degrees.
    val persianGulf = stringResource(Res.string.map_sea_persian_gulf)
    val caspian = stringResource(Res.string.map_sea_caspian)
    // Keyed on the two localized strings, so the captions are rebuilt only when their text
    // changes, such as after a language switch, not on every recomposition.
    val waterLabels = remember(persianGulf, caspian) {
        listOf(
            seaCaption(persianGulf, 51.8f, 26.8f, 6.5f),
            seaCaption(caspian, 50.9f, 41.6f, 4.0f),
        )
    }

    // Example: with deviceVpn true, ownTunnel false and a saved origin of "GB", the result is
    // map_other_vpn. If no origin is saved, needsVpnOff takes over and the notice is null, leaving
    // the VPN-off prompt to explain the state.
    val notice = when {
        !vpnOn -> Res.string.map_offline_here
        // Another VPN holds the device while our tunnel is down.
        deviceVpn && !ownTunnel && !needsVpnOff -> Res.string.map_other_vpn
        else -> null
    }

    // Glass is checked before Bento, and each of these branches returns early, so the default Box
    // below composes only when neither style is active.
    if (Glass.active) {
        GlassMapLayout(
            contentPadding = contentPadding,
            modifier = modifier,
            countries = countries,
            origin = originAnchor,
            exit = exitAnchor,
            labels = waterLabels,
            reduceMotion = reduceMotion,
            vpnOn = vpnOn,
            connected = connected,
            info = info,
            originCode = connectedCountry,
            originLabel = originLabel,
            exitCode = serverCountry,
            exitLabel = exitLabel,
            savedOrigin = vpnOn && savedOriginCode.isNotBlank(),
            needsVpnOff = needsVpnOff,
            note = notice,
            serverName = vpn.serverName,
            onRefresh = { vm.refresh(force = true) },
        )
        // Stops here so the default canvas and card are not also drawn under the Glass layout.
        return@MapScreen
    }

    if (Bento.active) {
        // The bento layout switches between the map and the IP details page,
        // which back navigation closes.
        var detailsShown by rememberSaveable { mutableStateOf(false) }
        // detailsShown lives in rememberSaveable, so an open details page survives configuration
        // changes. Closing the page is the only way back to BentoMapLayout.
        if (detailsShown) {
            // details is collected only while the page is shown, so the map view does not observe
            // it.
            val details by vm.details.collectAsStateWithLifecycle()
            // Load details on entry and whenever the tunnel session or exit changes.
            LaunchedEffect(connected, vpn.sessionId, exitGeneration) {
                // Unlike the map refresh, these keys leave out vpnOn. A VPN started by another app
                // therefore does not reload the details by itself.
                vm.loadDetails()
            }
            // Both the system back event and the in-page back button only clear detailsShown.
            // Neither one leaves the tab.
            BackHandler { detailsShown = false }
            ProvidePageBack(onBack = { detailsShown = false }) {
                // originCode is the same derived connectedCountry used on the map, so it may be
                // the saved origin or blank. Its onRetry forces both a details load and a lookup
                // refresh.
                IpDetailsPage(
                    contentPadding = contentPadding,
                    details = details,
                    originCode = connectedCountry,
                    connected = connected,
                    serverName = vpn.serverName,
                    pingMs = info.pingMs,
                    onRefresh = { vm.loadDetails(force = true); vm.refresh(force = true) },
                    modifier = modifier,
                )
            }
        } else {
            BentoMapLayout(
                contentPadding = contentPadding,
                modifier = modifier,
                countries = countries,
                origin = originAnchor,
                exit = exitAnchor,
                labels = waterLabels,
                reduceMotion = reduceMotion,
                vpnOn = vpnOn,
                connected = connected,
                info = info,
                originCode = connectedCountry,
                originLabel = originLabel,
                exitCode = serverCountry,
                exitLabel = exitLabel,
                savedOrigin = vpnOn && savedOriginCode.isNotBlank(),
                needsVpnOff = needsVpnOff,
                note = notice,
                serverName = vpn.serverName,
                onRefresh = { vm.refresh(force = true) },
                onDetails = { detailsShown = true },
            )
        }
        // Stops here so the default layout is skipped whenever Bento is active, whichever of its
        // two pages is showing.
        return@MapScreen
    }

    // The canvas is drawn first, so the Column after it lays the title, badge and card over the
    // map.
    Box(modifier = modifier.fillMaxSize()) {
        WorldMapCanvas(
            countries = countries,
            origin = originAnchor,
            exit = exitAnchor,
            routeColor = accent,
            haloColor = leakTint,
            labelColor = landColor,
            reduceMotion = reduceMotion,
            labels = waterLabels,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(horizontal = 20.dp),
        ) {
            PageBackButton()
            Text(
                text = stringResource(Res.string.map_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                text = stringResource(Res.string.map_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The weighted spacer pushes the badge, the loading hint and the card to the bottom,
            // leaving the map visible behind the title.
            Spacer(Modifier.weight(1f))

            // Origin → exit badge, once at least one side is known.
            AnimatedVisibility(
                visible = connectedCountry.isNotBlank() || serverCountry.isNotBlank(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // shortLabel keeps only the text before the first comma: "London, United Kingdom"
                // becomes "London". leftProvisional is true whenever a VPN is on, because the
                // origin then comes from saved or missing data rather than a live lookup.
                RouteBadge(
                    leftCode = connectedCountry.takeIf { it.isNotBlank() },
                    leftLabel = shortLabel(originLabel),
                    rightCode = serverCountry.takeIf { it.isNotBlank() },
                    rightLabel = shortLabel(exitLabel),
                    accent = accent,
                    leakTint = leakTint,
                    reduceMotion = reduceMotion,
                    modifier = Modifier.padding(bottom = 12.dp),
                    leftProvisional = vpnOn,
                )
            }

            // Inline loading hint while the public lookup is in flight.
            AnimatedVisibility(
                visible = info.loading,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                LoadingText()
            }

            Spacer(Modifier.height(10.dp))

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 18.dp),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
                tonalElevation = 3.dp,
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // ── Your location ──────────────────────────────────────
                    val originRowLabel = stringResource(
                        if (vpnOn && savedOriginCode.isNotBlank()) Res.string.map_you_saved else Res.string.map_you,
                    )
                    // A blank origin label falls back to map_no_origin while a VPN is on, and to
                    // map_unknown when no VPN is on but the location is still unknown.
                    val originRowValue = originLabel.ifBlank {
                        stringResource(
                            when {
                                vpnOn -> Res.string.map_no_origin
                                else -> Res.string.map_unknown
                            },
                        )
                    }
                    EndpointRow(
                        dot = leakTint,
                        hollow = true,
                        caption = originRowLabel,
                        value = originRowValue,
                    )

                    // Appears exactly when no origin is saved while a VPN is on. The Glass and
                    // Bento layouts instead receive this condition as needsVpnOff.
                    if (needsVpnOff) {
                        VpnOffWarning()
                    }

                    // ── Exit location ──────────────────────────────────────
                    // Shown only while a VPN is on.
                    if (vpnOn) {
                        EndpointRow(
                            dot = accent,
                            hollow = false,
                            caption = stringResource(Res.string.map_exit),
                            value = exitLabel.ifBlank { stringResource(Res.string.map_unknown) },
                        )
                    }

                    // Ping and server name while connected.
                    val protocol = vpn.serverName
                    val ping = info.pingMs
                    // The row appears only when connected and at least one stat exists. Either
                    // stat can be missing on its own, so each one is checked separately inside the
                    // row.
                    if (connected && (protocol != null || ping != null)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (ping != null) {
                                // ltrIsolate keeps "42 ms" in left-to-right order when the
                                // surrounding text is right-to-left.
                                Stat(
                                    stringResource(Res.string.map_ping),
                                    ltrIsolate("$ping ms"),
                                )
                            }
                            if (protocol != null) {
                                Stat(
                                    stringResource(Res.string.map_server),
                                    protocol,
                                )
                            }
                        }
                    }

                    // A null notice, which happens when another VPN is absent or the VPN-off
                    // warning already applies, draws nothing.
                    notice?.let {
                        Text(
                            text = stringResource(it),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A full-width card in the error-container colors showing map_vpn_off_unknown. MapScreen shows it
 * only when needsVpnOff is true.
 */
@Composable
private fun VpnOffWarning() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            text = stringResource(
                Res.string.map_vpn_off_unknown,
            ),
            modifier = Modifier.padding(14.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The origin row uses hollow = true and draws a 2dp ring in the dot color on a transparent 11dp
 * circle. The exit row uses a filled 12dp circle. The value is held to one line with an ellipsis
 * so long place names cannot push the card taller.
 */
@Composable
private fun EndpointRow(dot: Color, hollow: Boolean, caption: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(if (hollow) 11.dp else 12.dp)
                .clip(CircleShape),
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = CircleShape,
                color = if (hollow) Color.Transparent else dot,
                border = if (hollow) BorderStroke(2.dp, dot) else null,
            ) {}
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = value,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A caption over a bold value, used for the ping and server entries laid side by side in a Row.
 */
@Composable
private fun Stat(caption: String, value: String) {
    Column {
        Text(
            text = caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** Places a caption at a lon/lat; the width in degrees is scaled to the 0..65535 grid. */
private fun seaCaption(text: String, lon: Float, lat: Float, widthDegrees: Float): MapLabel {
    // The width is converted from degrees to grid units. For example, the Persian Gulf's 6.5
    // becomes 6.5 / 360 × 65535 ≈ 1183, and the Caspian's 4.0 becomes about 728.
    val (x, y) = WorldMap.gridOf(lon, lat)
    return MapLabel(x, y, text, widthDegrees / 360f * 65535f)
}

/** "City, Country", leaving out blank parts. */
private fun locationLabel(city: String?, country: String?): String =
    listOfNotNull(
        city?.takeIf { it.isNotBlank() },
        country?.takeIf { it.isNotBlank() },
    ).joinToString(", ")

/** "London, United Kingdom" → "London" for the compact route badge. */
private fun shortLabel(label: String): String = label.substringBefore(',').trim()
