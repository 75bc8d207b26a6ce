/*
 * The Glass home screen in one file. GlassHome builds the scrollable page from HomeViewModel's UI
 * state and the current settings: tool row, status title, server line, the hero with the connect
 * control the Glass look picks (Z, button, switch or slider), the connection card and the speed
 * modules. glassPhaseOf turns the connection state into the On/Busy/Off phase every part receives.
 * The private pieces below draw those parts and format rates and the session time.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.domain.model.GlassConnect
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_connect
import dev.rennelia.zedsecure.shared.resources.action_disconnect
import dev.rennelia.zedsecure.shared.resources.glass_choose_server
import dev.rennelia.zedsecure.shared.resources.glass_connection
import dev.rennelia.zedsecure.shared.resources.glass_ip_address
import dev.rennelia.zedsecure.shared.resources.glass_local_proxy
import dev.rennelia.zedsecure.shared.resources.glass_measuring
import dev.rennelia.zedsecure.shared.resources.glass_not_connected_card
import dev.rennelia.zedsecure.shared.resources.glass_slide_connect
import dev.rennelia.zedsecure.shared.resources.glass_slide_disconnect
import dev.rennelia.zedsecure.shared.resources.glass_tap_to_connect
import dev.rennelia.zedsecure.shared.resources.glass_test
import dev.rennelia.zedsecure.shared.resources.glass_testing
import dev.rennelia.zedsecure.shared.resources.glass_timeout
import dev.rennelia.zedsecure.shared.resources.glass_updated_min
import dev.rennelia.zedsecure.shared.resources.glass_updated_now
import dev.rennelia.zedsecure.shared.resources.hero_zedguard
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.home_ping
import dev.rennelia.zedsecure.shared.resources.home_upload
import dev.rennelia.zedsecure.shared.resources.info_location
import dev.rennelia.zedsecure.shared.resources.map_title
import dev.rennelia.zedsecure.shared.resources.nav_logs
import dev.rennelia.zedsecure.shared.resources.state_connected
import dev.rennelia.zedsecure.shared.resources.state_connecting
import dev.rennelia.zedsecure.shared.resources.state_idle
import dev.rennelia.zedsecure.shared.resources.title_speedtest
import dev.rennelia.zedsecure.ui.bento.BentoActiveServer
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.bento.toBento
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.LocalSettings
import dev.rennelia.zedsecure.ui.home.HomeViewModel
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import java.util.Locale
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** Separator put before the origin country in the status title. */
private const val DOT = "· "

/** Maps a connection state to the visual phase of the glass interface. */
fun glassPhaseOf(state: ConnectionState): GlassZPhase = when (state) {
    // Only Connected maps to On; Idle and Error reach the else branch and map to Off.
    ConnectionState.Connected -> GlassZPhase.On
    // Every transitional state shares Busy, so connecting and tearing down look the same.
    ConnectionState.Connecting, ConnectionState.Reconnecting, ConnectionState.Disconnecting -> GlassZPhase.Busy
    else -> GlassZPhase.Off
}

// Glass home screen: tool row, status title, server line, hero, connection card and speed modules.
@Composable
fun GlassHome(
    localProxyAddress: String? = null,
    contentPadding: PaddingValues = PaddingValues(),
    onShowLogs: () -> Unit,
    onOpenSpeedTest: (() -> Unit)? = null,
    onOpenMap: (() -> Unit)? = null,
    onBrowseConfigs: () -> Unit,
    onStatusTap: () -> Unit = {},
) {
    val vm: HomeViewModel = koinViewModel()
    // Collected with the lifecycle, so state updates are not gathered while the screen is below
    // its active lifecycle state.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val settings = LocalSettings.current
    val prefs = settings.glass
    val showLocation = settings.showLocationInfo
    val showConnectionInfo = settings.showConnectionInfo
    val animate = settings.animationsEnabled
    val c = Glass.colors

    val phase = glassPhaseOf(ui.state)
    // Live gates the title choice, the speed history and the rates shown in the speed modules.
    val live = phase == GlassZPhase.On
    val info = ui.net
    val lockedNote = ui.statusNote
    // Bound references, so Hero and ConnectionCard act on this same view model instance.
    val onToggleConnection = vm::toggleConnection
    val onRefreshInfo = vm::refreshNetInfo

    // Network info is only fetched while location info is shown.
    LaunchedEffect(ui.state.name, ui.localProxyAddress, showLocation) {
        // Keys are status name, the state's proxy address and showLocation, so info is refetched
        // after each status or proxy change. Turning location off fetches nothing and leaves the
        // last info in ui.net.
        if (showLocation) vm.refreshNetInfo()
    }

    // Index-aligned histories: both lists always grow, trim and clear together, so they keep equal
    // length.
    val down = remember { mutableStateListOf<Float>() }
    val up = remember { mutableStateListOf<Float>() }
    // One sample pair is appended per change of either rate, not per unit of time, so identical
    // consecutive readings add nothing.
    LaunchedEffect(ui.downloadBps, ui.uploadBps, live) {
        if (!live) { down.clear(); up.clear() } else {
            down.add(ui.downloadBps.toFloat()); up.add(ui.uploadBps.toFloat())
            // Caps history at 28: the 29th sample makes size 29, the oldest pair is dropped and 28
            // remain. Leaving Live empties both lists.
            if (down.size > 28) { down.removeAt(0); up.removeAt(0) }
        }
    }

    // Null when there is no server; ServerLine receives it as is.
    val active = ui.server?.toBento()
    // Off Live, shows the origin country after DOT, or the hero string when the country is null.
    // On Live, ui.server must be non-null or the !! throws.
    val statusTitle = if (!live) ui.shownOriginCountry?.let { "$DOT$it" } ?: stringResource(Res.string.hero_zedguard) else ui.server!!.name
    val scroll = rememberScrollState()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val top = contentPadding.calculateTopPadding()
        val bottom = contentPadding.calculateBottomPadding()
        val cardOn = prefs.homeCard && showConnectionInfo
        // The card takes 74dp plus 38dp per row.
        val cardRows = 2 + (if (showLocation) 1 else 0) + (if (localProxyAddress != null) 1 else 0)
        // Example: location shown and a proxy address given make 4 rows, 74 + 4 × 38 = 226dp. With
        // neither, 2 rows give 150dp. cardOn false reserves nothing.
        val cardH = if (cardOn) 74.dp + 38.dp * cardRows else 0.dp
        val speedH = if (prefs.homeSpeed) 130.dp else 0.dp
        // Height of everything but the hero; the hero gets the rest of the viewport,
        // kept between 206dp and 300dp.
        val fixed = top + 10.dp + 44.dp + 8.dp + 41.dp + 26.dp + cardH + speedH + bottom + 16.dp
        // Example: top 24dp, card off, speed on, bottom 0 gives fixed 299dp. An 800dp viewport
        // yields 501dp, clamped to 300dp. A 480dp one yields 181dp, raised to 206dp, and the
        // column then scrolls.
        val heroH = (maxHeight - fixed).coerceIn(206.dp, 300.dp)

        // The 10dp and 16dp paddings here, the 44dp row and the 8dp spacer below are the same
        // amounts counted in fixed.
        Column(
            Modifier
                .fillMaxSize()
                .appVerticalScroll(scroll, contentPadding)
                .padding(top = top + 10.dp, bottom = bottom + 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Log button and tool shortcuts.
            Row(
                Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassCircleButton(GlassIcons.doc, stringResource(Res.string.nav_logs), onShowLogs)
                Spacer(Modifier.weight(1f))
                val mapLabel = stringResource(Res.string.map_title)
                val speedLabel = stringResource(Res.string.title_speedtest)
                // Only tools whose callbacks are non-null are listed. With both null the group is
                // not drawn.
                val tools = buildList {
                    if (onOpenMap != null) add(GlassToolItem(GlassIcons.map, mapLabel, onOpenMap))
                    if (onOpenSpeedTest != null) add(GlassToolItem(GlassIcons.speed, speedLabel, onOpenSpeedTest))
                }
                if (tools.isNotEmpty()) GlassToolGroup(tools)
            }

            Spacer(Modifier.height(8.dp))

            // Clickable with no indication, so a tap shows no ripple and only calls onStatusTap.
            Text(
                statusTitle,
                style = GlassType.largeTitle(), color = c.label,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onStatusTap,
                    ),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            ServerLine(active, showLocation, onBrowseConfigs)
            // A blank or null note takes no space. A shown note is not counted in fixed, so it can
            // push the column into scrolling.
            if (!lockedNote.isNullOrBlank()) {
                Text(
                    lockedNote,
                    style = GlassType.footnote(), color = c.label2,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }

            Hero(phase, ui, heroH, animate, onToggleConnection)

            // Same condition that sized cardH, so the reserved height matches whether the card is
            // drawn.
            if (cardOn) {
                ConnectionCard(
                    live, info, showLocation, localProxyAddress,
                    animate, onRefreshInfo,
                )
                Spacer(Modifier.height(12.dp))
            }

            if (prefs.homeSpeed) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Off Live the value reads 0 and the history list is empty, because the effect
                    // above cleared it.
                    SpeedModule(
                        stringResource(Res.string.home_download), GlassIcons.down,
                        if (live) ui.downloadBps else 0L, down, c.tint, Modifier.weight(1f),
                    )
                    SpeedModule(
                        stringResource(Res.string.home_upload), GlassIcons.up,
                        if (live) ui.uploadBps else 0L, up, c.green, Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/*
 * Renders one clickable server row. With no active server it shows a tinted prompt; otherwise it
 * shows an optional flag, the server name and an optional detail. Every state ends in a chevron,
 * and a tap anywhere on the row calls onBrowse.
 */
/** One tappable server line — invites a choice, names the location. */
@Composable
private fun ServerLine(active: BentoActiveServer?, showLocation: Boolean, onBrowse: () -> Unit) {
    val c = Glass.colors
    // Order matters here. The outer horizontal and top padding sit outside the clip and click
    // area, while the final vertical padding sits inside. So the rounded 8dp ripple covers the
    // content plus 2dp above and below it.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp).padding(top = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onBrowse)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null server means nothing is chosen yet, so the prompt takes the tint colour instead
        // of the label colour.
        if (active == null) {
            Text(
                stringResource(Res.string.glass_choose_server),
                color = c.tint,
                maxLines = 1,
                style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold),
            )
        } else {
            // WHICH SERVER inside WHERE — country flag, server name, city/detail.
            if (showLocation && active.country != null) {
                // The flag needs both showLocation and a known country. If either is missing, the
                // name starts the row.
                BentoFlag(active.country, width = 17.dp, height = 9.dp, fill = c.fill2, ink = c.label)
            }
            // A weight with fill = false lets a long name shrink and ellipsize, but a short name
            // does not stretch to push the chevron away.
            Text(
                active.name,
                color = c.label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f, fill = false),
            )
            // A null or blank detail is dropped entirely, so no dangling "·" separator appears.
            active.detail?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "· $it",
                    color = c.label2,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = GlassType.subhead(),
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
        }
        Icon(GlassIcons.chevronRight, null, Modifier.size(11.dp), tint = c.label2)
    }
}

/*
 * Draws the home screen's central connect area inside a centred box of caller-given height, with a
 * layout chosen by the connect style in Glass.prefs. Z (or Peek) style shows a GlassZControl sized from
 * that height, with a one-line caption under it. Every other style stacks a status title over a
 * button, a VPN switch card or a slide control. All controls get the same phase and onToggle
 * callback, so the caller owns the connection state and this code only reflects it. The elapsed
 * timer appears only while phase is On, and in most places only when the homeTimer preference is
 * set.
 */
// ───────────────────────── Hero ─────────────────────────

@Composable
private fun Hero(
    phase: GlassZPhase,
    ui: ConnectionUiState,
    stackH: Dp,
    animate: Boolean,
    onToggle: () -> Unit,
) {
    val c = Glass.colors
    val prefs = Glass.prefs
    val on = phase == GlassZPhase.On
    // The timer text is built once from ui.elapsedSeconds and reused by every branch below.
    val timer = ltrIsolate(glassElapsed(ui.elapsedSeconds))
    // These labels are resolved up front because several branches and controls share them.
    val connStr = stringResource(Res.string.action_connect)
    val discStr = stringResource(Res.string.action_disconnect)
    val connecting = stringResource(Res.string.state_connecting)

    Box(Modifier.fillMaxWidth().height(stackH), contentAlignment = Alignment.Center) {
        // Z and Peek get their own layout, and every other connect style falls through to the stacked
        // layout in the else branch.
        when (prefs.connect) {
            GlassConnect.Z, GlassConnect.Peek -> {
                // Removing 70dp leaves room for the caption row, then the result is clamped, so
                // with stackH 300dp the size is 230dp capped to 176dp, and with 200dp it is 130dp
                // raised to 140dp.
                val peekSize = (stackH - 70.dp).coerceIn(140.dp, 176.dp)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label flips to the disconnect text only in the On phase, and Busy still
                    // shows the connect text.
                    GlassZControl(
                        phase = phase,
                        onClick = onToggle,
                        label = if (on) discStr else connStr,
                        animate = animate,
                        width = peekSize,
                    )
                    // The caption row has a fixed 24dp height, so the control does not move when
                    // the caption changes or disappears.
                    Box(Modifier.height(24.dp), contentAlignment = Alignment.Center) {
                        when {
                            // Order matters, because On with the timer preference shows the timer,
                            // and On without it must stop here before reaching the Busy and idle
                            // cases.
                            on && prefs.homeTimer -> Text(
                                timer,
                                color = c.label,
                                maxLines = 1,
                                style = GlassType.headline().copy(
                                    fontWeight = FontWeight.Medium,
                                    letterSpacing = 2.5.sp,
                                ),
                            )
                            // Nothing is drawn here, but the 24dp box still holds the space.
                            on -> Unit
                            // Off is the only phase left for the else case, which prompts the user
                            // to tap.
                            phase == GlassZPhase.Busy -> Text(
                                connecting,
                                color = c.label2,
                                maxLines = 1,
                                style = GlassType.footnote(),
                            )
                            else -> Text(
                                stringResource(Res.string.glass_tap_to_connect),
                                color = c.label2,
                                maxLines = 1,
                                style = GlassType.footnote(),
                            )
                        }
                    }
                }
            }
            else -> Column(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Status area takes the leftover height above the control.
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth().clipToBounds(),
                    contentAlignment = Alignment.Center,
                    propagateMinConstraints = false,
                ) {
                    val colors = Glass.colors
                    // If the leftover height is smaller than this text, clipToBounds on the parent
                    // cuts it off instead of letting it overlap the control.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // A blank or empty title falls back to the tap-to-connect prompt, and the
                        // text uses the stronger label colour only while On.
                        Text(
                            ui.title.ifBlank { stringResource(Res.string.glass_tap_to_connect) },
                            color = if (on) colors.label else colors.label2,
                            maxLines = 1,
                            style = GlassType.headline(),
                        )
                        // Under the title the timer uses the smaller footnote style, unlike the
                        // headline style used in Peek.
                        if (on && prefs.homeTimer) {
                            Text(
                                timer,
                                color = colors.label,
                                maxLines = 1,
                                style = GlassType.footnote(),
                            )
                        }
                    }
                }
                // Control for the chosen connect style.
                when (prefs.connect) {
                    // The button gets phase plus all three labels in the order connect,
                    // connecting, disconnect.
                    GlassConnect.Button -> GlassConnectButton(
                        phase,
                        connStr,
                        connecting,
                        discStr,
                        animate,
                        onToggle,
                    )
                    // The card title is the fixed text "VPN", and the subtitle below is chosen by
                    // phase.
                    GlassConnect.Switch -> GlassVpnCard(
                        phase,
                        "VPN",
                        when (phase) {
                            // In this subtitle the timer is always appended while On, whether or
                            // not the homeTimer preference is set.
                            GlassZPhase.On -> stringResource(Res.string.state_connected) + " · " + timer
                            GlassZPhase.Busy -> connecting
                            GlassZPhase.Off -> stringResource(Res.string.state_idle)
                        },
                        onToggle,
                    )
                    else -> GlassSlideControl(
                        phase,
                        when (phase) {
                            // This is the hint text for each phase, and animation is turned off
                            // while Busy even when animate is true.
                            GlassZPhase.On -> stringResource(Res.string.glass_slide_disconnect)
                            GlassZPhase.Busy -> connecting
                            GlassZPhase.Off -> stringResource(Res.string.glass_slide_connect)
                        },
                        if (on) discStr else connStr,
                        animate && phase != GlassZPhase.Busy,
                        onToggle,
                    )
                }
                // A fixed 12dp gap sits below every non-Peek control, and the weighted status area
                // gives up that height too.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/*
 * Draws the connection timer as large single-line digits whose font size follows the space given
 * in `room` and the user's font scale. When that space is over 110 dp, a second line shows the
 * download and upload rates from the connection state. Each rate is split by glassRate into a
 * number and a unit.
 */
/**
 * The hero timer on a single line, sized from the available `room` and the
 * user's font scale. When there is enough room, the live down and up speeds
 * are shown below it.
 */
@Composable
private fun HeroDigits(timer: String, ui: ConnectionUiState, room: Dp) {
    val c = Glass.colors
    val density = LocalDensity.current
    val showSpeeds = room > 110.dp
    // Reserves 28 dp for the rate line, so room 150 dp leaves 122 dp and a size of 75.6, clamped
    // to 72 at font scale 1.
    val digitsRoom = if (showSpeeds) room - 28.dp else room

    // Target ~0.62 of the room, undoing the font scale, clamped to 26..72.
    val size = (digitsRoom.value * 0.62f / density.fontScale).coerceIn(26f, 72f)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Letter spacing tightens with size, reaching -2 sp at 72 sp, and the line height stays at
        // 1.1 times the size.
        Text(
            timer,
            color = c.label,
            softWrap = false,
            maxLines = 1,
            style = GlassType.largeTitle.copy(
                fontSize = size.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = (-size / 36f).sp,
                lineHeight = (size * 1.1f).sp,
            ),
        )
        if (showSpeeds) {
            // glassRate returns a pair, split here into the shown number and its unit.
            val (down, downU) = glassRate(ui.downloadBps)
            val (up, upU) = glassRate(ui.uploadBps)
            Text(
                "\u2193 $down $downU   \u2191 $up $upU".ltrIsolate(),
                color = c.label2,
                softWrap = false,
                maxLines = 1,
                style = GlassType.subhead,
            )
        }
    }
}

/*
 * Renders the connection summary card: a header with status text and a Test button, then rows for
 * IP address, optional location, ping and an optional local proxy address. A test counts as
 * running only while live and while any of the loading, ping or place flags in the network info is
 * set, and that one value drives the status text, the button label, the enabled state and the icon
 * spin. Two remembered timestamps work together: one effect stamps when a measurement finishes and
 * another ticks the clock every 30 seconds, so the "updated" label ages while idle.
 */
/** Card with the connection status, a Test button and the IP address, location, ping and
 *  local proxy rows. The Test button is enabled only while connected and not already testing. */
@Composable
private fun ConnectionCard(
    live: Boolean,
    info: NetworkInfo,
    showLocation: Boolean,
    localProxyAddress: String?,
    animate: Boolean,
    onTest: () -> Unit,
) {
    val c = Glass.colors
    // Loading flags count only while live, so leftover flags from a disconnected state never show
    // as measuring or disable the button.
    val testing = live && (info.loading || info.pingLoading || info.placeLoading)

    // Remember when the last measurement completed
    // so we can show "updated X min ago" while idle.
    val lastDone = remember { mutableLongStateOf(0L) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Stamp the moment a measurement finishes.
    LaunchedEffect(testing, info.ipv4, info.pingMs) {
        if (!testing && live && (info.ipv4 != null || info.pingMs != null))
            lastDone.longValue = System.currentTimeMillis()
    }
    // Tick every 30s so the "X min ago" label refreshes.
    LaunchedEffect(live) {
        // Clearing the stamp on disconnect means that after reconnecting the label stays empty
        // until a fresh measurement completes, instead of showing the age of the old one.
        if (!live) lastDone.longValue = 0L
        // Inside this effect live is fixed, so the loop never ends by itself; it stops when a
        // change of live cancels the coroutine.
        while (live) { now.longValue = System.currentTimeMillis(); delay(30_000) }
    }
    // Branch order matters: measuring wins over everything, then not connected, and an unset stamp
    // yields an empty string, which hides the status line below.
    val statusLine = when {
        testing -> stringResource(Res.string.glass_measuring)
        !live -> stringResource(Res.string.glass_not_connected_card)
        lastDone.longValue == 0L -> ""
        now.longValue - lastDone.longValue < 60_000 -> stringResource(Res.string.glass_updated_now)
        else -> stringResource(Res.string.glass_updated_min, ((now.longValue - lastDone.longValue) / 60_000).toInt())
    }

    // Rotating refresh icon while testing with animations on.
    val spin = if (testing && animate) {
        // One full turn from 0 to 360 degrees every 900 ms with linear easing, repeated without
        // reversing, so the icon spins steadily; when spin is null the icon is left unrotated.
        rememberInfiniteTransition(label = "glass-test").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "glass-test-spin",
        )
    } else null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .glassModule(c, GlassShapes.cell)
            .padding(top = 10.dp, bottom = 6.dp),
    ) {
        // Header: shield + "CONNECTION" label on the left, capsule TEST button on the right.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .padding(start = 16.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(GlassIcons.shield, null, Modifier.size(13.dp), tint = c.label2)
                    Text(
                        stringResource(Res.string.glass_connection).uppercase(),
                        color = c.label2,
                        maxLines = 1,
                        style = GlassType.footnote().copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.2.sp,
                        ),
                    )
                }
                if (statusLine.isNotEmpty()) {
                    Text(
                        statusLine, color = c.label2, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = GlassType.caption(),
                    )
                }
            }
            GlassCapsuleButton(
                title = stringResource(if (testing) Res.string.glass_testing else Res.string.glass_test),
                onClick = onTest,
                icon = GlassIcons.refresh,
                iconModifier = if (spin != null) Modifier.graphicsLayer { rotationZ = spin.value } else Modifier,
                enabled = live && !testing,
            )
        }

        CardLine(
            stringResource(Res.string.glass_ip_address),
            if (live) (info.ipv4 ?: info.ipv6)?.ltrIsolate() else null,
            loading = testing && (info.ipv4 ?: info.ipv6) == null || live && info.loading,
            animate = animate,
            divider = true,
        )
        if (showLocation) {
            // Blank parts are dropped before joining: city "Berlin" with a blank country gives
            // "Berlin", and two missing parts give "", which the takeIf below turns into null.
            val place = listOfNotNull(info.city?.takeIf { it.isNotBlank() }, info.country?.takeIf { it.isNotBlank() })
                .joinToString(", ")
            CardLine(
                stringResource(Res.string.info_location),
                place.takeIf { live && it.isNotBlank() },
                loading = live && (info.placeLoading || info.loading),
                animate = animate,
                divider = true,
                flag = if (live) info.countryCode else null,
            )
        }
        // The fault flag and ping loading are passed only while live; the last argument tells
        // PingLine whether a local proxy row follows it.
        PingLine(
            live,
            info.pingMs,
            live && info.fault != null,
            live && info.pingLoading,
            animate,
            localProxyAddress != null,
        )
        // The proxy row is the last one, so it is drawn without a divider, and it shows no loading
        // state because the address is known up front.
        if (localProxyAddress != null) {
            // Show the local proxy address that apps on this device can use.
            CardLine(
                label = stringResource(Res.string.glass_local_proxy),
                value = localProxyAddress.ltrIsolate(),
                loading = false,
                animate = animate,
                divider = false,
            )
        }
    }
}

/*
 * Draws one fixed-height row of a glass-styled card. It puts a label on the left and, at the right
 * edge, a loading skeleton, a dash, or the value with an optional flag badge.
 */
// A single labelled card row that shows a value with an optional flag, a
// loading skeleton, or a dash when there is no value.
@Composable
private fun CardLine(label: String, value: String?, loading: Boolean, animate: Boolean, divider: Boolean, flag: String? = null) {
    val c = Glass.colors
    // The divider modifier comes before the horizontal padding in the chain, so it gets the full,
    // unpadded row bounds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .then(if (divider) Modifier.hairline(c.separator) else Modifier)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.label2, style = GlassType.subhead(), maxLines = 1)
        // The weighted spacer takes all leftover width, so the trailing content sits against the
        // right edge however short the label is.
        Spacer(Modifier.weight(1f))
        // Branch order matters: loading wins even when a value is present, and only after that
        // does a null value show a dash.
        when {
            loading -> Skeleton(animate)
            value == null ->
                Text("—", color = c.label3, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
            else -> Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                // The flag badge sits just left of the value.
                if (flag != null) BentoFlag(flag, size = 16.dp, radius = 8.dp, fill = c.fill2, ink = c.label)
                // The value is capped at one line with an ellipsis, so long text cannot make the
                // 38dp row taller.
                Text(
                    value,
                    color = c.label,
                    style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Turns a ping state into a four-bar quality meter and a short label for one themed row. The
 * result is read from `live`, `failed` and `ms` and reduced to a level from 0 to 4, which picks
 * both how many bars light up and their colour. Colours come from `Glass.colors`, text styles from
 * `GlassType` and labels from the shared string resources.
 */
// Draws the ping readout row with its quality bars and a loading, timeout or value label.
@Composable
private fun PingLine(live: Boolean, ms: Int?, failed: Boolean, loading: Boolean, animate: Boolean, divider: Boolean) {
    val c = Glass.colors
    // A row that is not live has no value (null), and a failed ping becomes -1, so later checks
    // treat failure like a non-positive reading.
    val value: Int? = if (!live) null else if (failed) -1 else ms
    // A null or non-positive value gives level 0, so no bar lights up. For example, 150 ms is
    // below 200 and gives 3, and 450 ms gives 1.
    val quality = when {
        value == null -> 0
        value <= 0 -> 0
        value < 110 -> 4
        value < 200 -> 3
        value < 400 -> 2
        else -> 1
    }
    // Levels 3 and 4 are green, level 2 is orange, and levels 1 and 0 are red.
    val good = when { quality >= 3 -> c.green; quality == 2 -> c.orange; else -> c.red }
    // The dim colour for unlit bars is faint white on a dark theme and faint black on a light one.
    val off = if (c.dark) Color.White.copy(0.16f) else Color.Black.copy(0.12f)
    Row(
        modifier = Modifier.fillMaxWidth().height(38.dp).then(if (divider) Modifier.hairline(c.separator) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(Res.string.home_ping), color = c.label2, maxLines = 1, style = GlassType.subhead())
        Spacer(Modifier.weight(1f))
        Row(modifier = Modifier.height(14.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            listOf(5.dp, 8.dp, 11.dp, 14.dp).forEachIndexed { i, height ->
                val color by animateColorAsState(if (!loading && quality > i) good else off, label = "glass-bar-$i")
                Box(Modifier.width(3.5.dp).height(height).clip(RoundedCornerShape(1.5.dp)).background(color))
            }
        }
        when {
            // Loading wins over any value. A value of 0 or below, including the -1 from a failure,
            // shows the timeout text in red.
            loading -> Skeleton(animate, 54.dp)
            value == null -> Text("—", color = c.label3, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
            value <= 0 -> Text(stringResource(Res.string.glass_timeout), color = c.red, maxLines = 1, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
            else -> Text(ltrIsolate("%d ms".format(Locale.US, value)), color = c.pingColor(value), maxLines = 1, style = GlassType.subhead().copy(fontWeight = FontWeight.SemiBold))
        }
    }
}

/*
 * Draws loading placeholders for glass-styled screens: a rounded bar filled with the theme surface
 * color, optionally overlaid by a gradient highlight that slides across it, plus a modifier that
 * paints a thin top line. The sweep offset comes from an infinite transition and is read only
 * inside drawBehind, so each frame redraws without recomposing.
 */
// Placeholder bar; when animated, a highlight sweeps across it from left to right.
@Composable
private fun Skeleton(animate: Boolean, width: Dp = 96.dp) {
    val c = Glass.colors
    // Null when not animating, so no transition runs for static bars.
    val shift: State<Float>? = if (animate) {
        rememberInfiniteTransition(label = "glass-skeleton").animateFloat(
            initialValue = -1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
            label = "glass-skeleton-x"
        )
    } else {
        null
    }
    Box(
        Modifier
            .width(width)
            .height(14.dp)
            .clip(RoundedCornerShape(6.dp))
            .drawBehind {
                drawRect(c.fill)
                // Static bars stop here after the plain surface fill.
                val s = shift?.value ?: return@drawBehind
                // The gradient is one bar wide: at s = -1 it spans -width..0 (hidden), at 0 it
                // covers the bar, at 1 it spans width..2·width; the clip hides the overflow.
                val x = size.width * s
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, c.highlight, Color.Transparent),
                        startX = x,
                        endX = x + size.width
                    )
                )
            }
    )
}

// Draws a thin line of the given color along the top edge.
private fun Modifier.hairline(color: Color): Modifier = this.drawBehind {
    // Converting 1dp to pixels keeps the line's thickness constant across screen densities.
    val w = 1.dp.toPx()
    drawRect(color, size = Size(size.width, w))
}

/*
 * Draws a network speed tile and turns byte counts and byte rates into display text. SpeedModule
 * gets a rate in bytes per second and a list of history samples. It splits the rate into a number
 * and a unit through glassRate, and draws the history graph under that text. formatBytes uses
 * 1024-based steps, while glassRate uses 1000-based steps.
 */
@Composable
private fun SpeedModule(
    label: String,
    icon: ImageVector,
    bps: Long,
    history: List<Float>,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val c = Glass.colors
    // For example, a bps of 2_500_000 gives ("2.5", "MB/s").
    val (value, unit) = glassRate(bps)
    // The tile is a fixed 118dp tall. The Box draws its children in order, so the 50dp canvas is
    // painted first and the text Column sits on top of it.
    Box(modifier.height(118.dp).glassModule(c, GlassShapes.cell)) {
        // History graph pinned to the bottom of the tile.
        Canvas(
            modifier = Modifier.fillMaxWidth().height(50.dp).align(Alignment.BottomCenter),
        ) { drawSpeedCurve(history, color) }
        // Top-aligned content.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 14.dp, top = 12.dp, end = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Identity control: a fixed-size centred badge next to the label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 13dp icon is centred in a 26dp coloured circle, so the badge stays the same
                // size whatever the icon's bounds.
                Box(
                    Modifier.size(26.dp).clip(CircleShape).background(color),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, Modifier.size(13.dp), tint = Color.White) }
                Text(
                    label,
                    style = GlassType.subhead.copy(fontWeight = FontWeight.SemiBold),
                    color = c.label2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This small gap keeps the label row apart from the large value below it.
            Spacer(Modifier.height(6.dp))
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The numeric value is LTR-isolated so digits are not bidi-reordered in RTL.
                Text(
                    value.ltrIsolate(),
                    style = GlassType.largeTitle.copy(
                        fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-0.5).sp, lineHeight = 34.sp,
                    ),
                    color = c.label,
                    maxLines = 1,
                )
                // The bottom padding lifts the smaller unit text off the row's bottom edge, so it
                // lines up closer to the large number.
                Text(unit,
                     style = GlassType.subhead, color = c.label2,
                     maxLines = 1,
                     modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }
}

private fun formatBytes(b: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = b.toDouble()
    var unit = 0
    // The loop divides by 1024 until the value is below 1024 or the unit is TB. For example,
    // 1_572_864 becomes 1536 KB, then 1.5 MB, giving "1.5 MB". Sizes above the TB range stay in TB
    // with a large number.
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024.0; unit++ }
    // Plain bytes, and values of 100 or more, drop the decimal: "150 KB" rather than "150.0 KB".
    val n = if (unit == 0 || value >= 100) "%.0f".format(value) else "%.1f".format(value)
    return "$n ${units[unit]}"
}

/*
 * Turns raw byte rates and second counts into short display strings, using Locale.US so the
 * decimal point never depends on device locale.
 */
/** Formats a transfer rate as a value/unit pair, like "4.8" to "MB/s" or "120" to "KB/s". */
fun glassRate(bytesPerSecond: Long): Pair<String, String> {
    val us = Locale.US
    return when {
        // Negative rates fall into this branch and are clamped, so -5 shows as "0" B/s.
        bytesPerSecond < 1024 -> String.format(us, "%d", bytesPerSecond.coerceAtLeast(0)) to "B/s"
        bytesPerSecond < 1024 * 1024 -> {
            val kb = bytesPerSecond / 1024.0
            // Below 10 KB/s one decimal is kept, so 5000 gives "4.9"; above that the value is
            // truncated, so 12800 gives "12".
            val v = if (kb < 10.0) String.format(us, "%.1f", kb) else String.format(us, "%d", kb.toInt())
            v to "KB/s"
        }
        bytesPerSecond < 1024L * 1024L * 1024L -> {
            val mb = bytesPerSecond / (1024.0 * 1024.0)
            String.format(us, "%.1f", mb) to "MB/s"
        }
        else -> {
            val gb = bytesPerSecond / (1024.0 * 1024.0 * 1024.0)
            String.format(us, "%.2f", gb) to "GB/s"
        }
    }
}

/** Uptime: h:mm:ss when an hour or more, mm:ss under an hour. */
fun glassElapsed(totalSeconds: Int): String {
    val us = Locale.US
    // For 3725 seconds this yields h=1, m=2, s=5, printed as "1:02:05".
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) String.format(us, "%d:%02d:%02d", h, m, s)
    else String.format(us, "%02d:%02d", m, s)
}

/*
 * Private helpers for the glass home screen: a composable that shows the hero timer, small readers
 * of animation State values, and DrawScope routines for a skeleton shimmer, a bottom hairline and
 * a filled speed graph. The draw routines read their inputs when drawing and keep no state between
 * calls.
 */
/** Live uptime shown in the hero (home timer). */
@Composable
private fun BoxWithConstraintsScope.HeroTimer(on: Boolean, prefs: GlassPrefs, timer: String, ui: ConnectionUiState) {
    // The digits appear only when both flags are true; otherwise nothing is emitted.
    if (on && prefs.homeTimer) {
        HeroDigits(timer, ui, maxHeight)
    }
}

/** Applies the spin animation's angle as a Z rotation. */
private fun spinLayer(layer: GraphicsLayerScope, spin: State<Float>) {
    layer.rotationZ = spin.value
}

private fun pingColorOf(color: State<Color>) = color.value

/** Shimmer band for the [Skeleton] loading placeholder. */
private fun DrawScope.drawSkeletonShimmer(shift: State<Float>?, c: GlassColors) {
    // A null shift acts as 0, so the band's centre sits on the left edge.
    val p = shift?.value ?: 0f
    val x = p * size.width
    // The gradient spans twice the width, centred at x; at p = 0.5 the lighter middle stop lands
    // mid-width.
    drawRect(brush = Brush.horizontalGradient(
        colorStops = *arrayOf(0f to c.fill2, 0.5f to c.fill, 1f to c.fill2),
        startX = x - size.width, endX = x + size.width,
    ))
}

/** Hairline along the bottom edge, inset on both sides. */
private fun DrawScope.drawHairline(color: Color) {
    // Half a dp, but never under one pixel: at density 1.5, 0.75px becomes 1px.
    val stroke = 0.5.dp.toPx().coerceAtLeast(1f)
    val x0 = 16.dp.toPx()
    drawRect(
        color = color,
        topLeft = Offset(x0, size.height - stroke),
        size = Size(size.width - x0 * 2, stroke),
    )
}

private fun DrawScope.drawSpeedCurve(history: List<Float>, color: Color) {
    val max = history.maxOrNull() ?: 0f
    // A floor of 1 prevents division by zero and keeps samples below 1 from filling the height.
    val peak = maxOf(max, 1f)
    // Fewer than 2 samples: draw a flat baseline instead of no graph.
    val n = if (history.size >= 2) history.size else 12
    val top = 6.dp.toPx()
    val usable = size.height - top
    val line = Path()
    for (i in 0 until n) {
        // Samples map into 0.04 to 0.96 of the usable height; sample 5 with peak 10 gives 0.5 ×
        // 0.92 + 0.04 = 0.50.
        val v = if (history.size >= 2) (history[i] / peak).coerceIn(0f, 1f) * 0.92f + 0.04f
                else 0.04f
        val x = size.width * i / maxOf(n - 1, 1)
        // y is flipped so larger values sit higher, below the 6dp top inset.
        val y = top + usable - v * usable
        if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
    }
    val area = Path()
    // Closing down to both bottom corners turns the curve into a fillable area.
    area.addPath(line); area.lineTo(size.width, size.height); area.lineTo(0f, size.height); area.close()
    // The fill is drawn before the stroke, so the line stays on top.
    drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.30f), color.copy(alpha = 0f))))
    drawPath(line, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}
