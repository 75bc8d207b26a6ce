/*
 * The Home tab's page: the home screen of the design the settings pick (Glass, Bento, or Pixel
 * for the rest), fed from HomeViewModel. "Browse configs" and the server rows open the Servers
 * tab, the log buttons the Logs tab, and the Glass tools the Map and Speed tabs, through
 * onOpenTab. While the location facts are on, the network facts are fetched again whenever the
 * connection settles.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.ui.bento.BentoHome
import dev.rennelia.zedsecure.ui.glass.GlassHome
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import org.koin.compose.viewmodel.koinViewModel

/** The Home tab for [settings]' design; [onOpenTab] switches the shell to another tab. */
@Composable
fun HomePage(
    contentPadding: PaddingValues,
    settings: AppSettings,
    onOpenTab: (TopDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm: HomeViewModel = koinViewModel()
    val ui by vm.ui.collectAsState()
    val showLogs = { onOpenTab(TopDestination.Logs) }
    val browse = { onOpenTab(TopDestination.Servers) }
    when (settings.appDesign) {
        // GlassHome refreshes the facts itself.
        AppDesign.Glass -> GlassHome(
            localProxyAddress = ui.localProxyAddress,
            contentPadding = contentPadding,
            onShowLogs = showLogs,
            onOpenSpeedTest = { onOpenTab(TopDestination.SpeedTest) },
            onOpenMap = { onOpenTab(TopDestination.Map) },
            onBrowseConfigs = browse,
        )
        else -> {
            val settled = ui.state == ConnectionState.Connected || ui.state == ConnectionState.Idle
            LaunchedEffect(ui.state, settings.showLocationInfo) {
                if (settled && settings.showLocationInfo) vm.refreshNetInfo()
            }
            if (settings.appDesign == AppDesign.Bento) {
                BentoHome(contentPadding, settings.animationsEnabled, showLogs, browse, modifier)
            } else {
                val expanded by vm.infoExpanded.collectAsState()
                val server = ui.server
                PixelHome(
                    ui = ui,
                    info = ui.net,
                    infoExpanded = expanded,
                    onOpenInfo = vm::openInfo,
                    onCloseInfo = vm::closeInfo,
                    onRefreshPing = vm::refreshPing,
                    onRefreshPlace = vm::refreshPlace,
                    onRefreshInfo = vm::refreshNetInfo,
                    activeConfigName = server?.name,
                    activeConfigDetail = server?.let { "${it.address}:${it.port}" },
                    activeLocked = false,
                    // The error card already shows a failure.
                    lockedNote = ui.statusNote.takeIf { ui.state != ConnectionState.Error },
                    localProxyAddress = ui.localProxyAddress,
                    showConnectionInfo = settings.showConnectionInfo,
                    reduceMotion = !settings.animationsEnabled,
                    contentPadding = contentPadding,
                    onToggleConnection = vm::toggleConnection,
                    onBrowseConfigs = browse,
                    onSecretUnlocked = {},
                    onShowLogs = showLogs,
                    onBurst = vm::burst,
                    onStatusTap = showLogs,
                    modifier = modifier,
                )
            }
        }
    }
}
