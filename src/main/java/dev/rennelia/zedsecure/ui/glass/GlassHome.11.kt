/*
 * Builds the scrollable home screen from HomeViewModel's UI state and the current settings. The
 * view model supplies status, server, traffic rates, network info and a status note. A phase and a
 * live flag derived from the status are passed down to the title, hero, connection card and speed
 * modules. Two remembered lists keep a short rolling history of download and upload rates while
 * connected. Taps go out through the callbacks or into the view model's toggle and refresh
 * methods.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.hero_zedguard
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.home_upload
import dev.rennelia.zedsecure.shared.resources.map_title
import dev.rennelia.zedsecure.shared.resources.nav_logs
import dev.rennelia.zedsecure.shared.resources.title_speedtest
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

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
    val prefs = settings.glassPrefs
    val showLocation = settings.showLocationInfo
    val showConnectionInfo = settings.showConnectionInfo
    val animate = settings.animationsEnabled
    val c = GlassColors.current

    val phase = glassPhase(ui.status)
    // Live gates the title choice, the speed history and the rates shown in the speed modules.
    val live = phase == GlassZPhase.Live
    val info = ui.net
    val lockedNote = ui.statusNote
    // Bound references, so Hero and ConnectionCard act on this same view model instance.
    val onToggleConnection = vm::toggleConnection
    val onRefreshInfo = vm::refreshNetInfo

    // Network info is only fetched while location info is shown.
    LaunchedEffect(ui.status.name, ui.localProxyAddress, showLocation) {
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
    val scroll = rememberAppScrollState()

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
