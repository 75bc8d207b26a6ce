/*
 * The desktop start: creates the settings store, the server repository and the desktop platform
 * once, starts the background geo-file fetch and subscription updates, then opens one window
 * holding the app shell (Escape goes back). The shell wraps everything in ZedSecureTheme built from
 * the settings, and the active design picks the tab bar: the glass tab bar (over the glass
 * wallpaper, with the blurred top edge) for Glass, the Bento dock for Bento with the Dock style,
 * and the Material bar in the chosen navigation-bar style otherwise. Scrolling the page hides the
 * dock or shrinks the glass bar as the user set. Above the bar sits the page of the selected tab;
 * toasts, the first-start region step and the tour draw over everything.
 */
package dev.rennelia.zedsecure

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.kyant.backdrop.backdrops.layerBackdrop
import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.data.assets.GeoAutoFetch
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SubscriptionAutoUpdate
import dev.rennelia.zedsecure.domain.config.SubscriptionSchedule
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.domain.model.ThemeMode
import dev.rennelia.zedsecure.platform.AppDirs
import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.scan.ProcessScanBackend
import dev.rennelia.zedsecure.ui.DockScrollConnection
import dev.rennelia.zedsecure.ui.GlassScrollConnection
import dev.rennelia.zedsecure.ui.LocalSettings
import dev.rennelia.zedsecure.ui.appModule
import dev.rennelia.zedsecure.ui.applyInitialDockState
import dev.rennelia.zedsecure.ui.bento.BentoDock
import dev.rennelia.zedsecure.ui.bento.BentoDockHeight
import dev.rennelia.zedsecure.ui.bento.BentoDockMargin
import dev.rennelia.zedsecure.ui.glass.GlassSearchState
import dev.rennelia.zedsecure.ui.glass.GlassTabBar
import dev.rennelia.zedsecure.ui.glass.GlassTabBarHeight
import dev.rennelia.zedsecure.ui.glass.GlassTabBarMargin
import dev.rennelia.zedsecure.ui.glass.GlassTopEdge
import dev.rennelia.zedsecure.ui.glass.GlassWallpaperLayer
import dev.rennelia.zedsecure.ui.glass.LocalGlassSearch
import dev.rennelia.zedsecure.ui.glass.rememberGlassChrome
import dev.rennelia.zedsecure.ui.glass.rememberGlassTilt
import dev.rennelia.zedsecure.ui.home.HomePage
import dev.rennelia.zedsecure.ui.home.homeModule
import dev.rennelia.zedsecure.ui.map.MapScreen
import dev.rennelia.zedsecure.ui.navigation.LogsTabPage
import dev.rennelia.zedsecure.ui.navigation.SubscriptionsTabPage
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.onboarding.OnboardingOverlay
import dev.rennelia.zedsecure.ui.servers.ServersScreen
import dev.rennelia.zedsecure.ui.settings.RoutingPage
import dev.rennelia.zedsecure.ui.settings.SettingsScreen
import dev.rennelia.zedsecure.ui.speedtest.SpeedTestScreen
import dev.rennelia.zedsecure.ui.vault.VaultScreen
import dev.rennelia.zedsecure.ui.navigation.ZedNavBar
import dev.rennelia.zedsecure.ui.platform.BackDispatcher
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import dev.rennelia.zedsecure.ui.platform.LocalBackDispatcher
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.platform.Platform
import dev.rennelia.zedsecure.ui.platform.ToastHost
import dev.rennelia.zedsecure.ui.theme.ZedSecureTheme
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.KoinIsolatedContext
import org.koin.dsl.koinApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Opens the main window; closing it ends the program. */
fun main() {
    val dir = AppDirs.data
    val store = SettingsStore(dir)
    val repository = ConfigRepository(dir)
    val platform = DesktopPlatform(
        dnsScanner = ProcessScanBackend(Endpoints.get("scanner", "zedscan").split(' ')),
    )
    val back = BackDispatcher()
    // App-wide work that runs while the program does: geo files are fetched when missing, and due
    // subscriptions are updated on their schedule.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    GeoAutoFetch.start(appScope, GeoAssets.shared) { store.settings.value }
    appScope.launch {
        while (true) {
            // A failed round (no network) waits for the next tick like a finished one.
            runCatching { SubscriptionAutoUpdate.runDue(repository, store.settings.value) }
            delay(SubscriptionSchedule.periodHours(repository.subscriptions.value, store.settings.value.subscriptionUpdateIntervalHours) * 3_600_000L)
        }
    }
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "ZedSecure",
            state = rememberWindowState(size = DpSize(480.dp, 860.dp)),
            // Escape is the desktop's back key.
            onPreviewKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && back.back() },
        ) {
            CompositionLocalProvider(LocalBackDispatcher provides back) {
                ZedSecureApp(store, repository, platform, onboarding = true)
            }
        }
    }
}

/**
 * The app shell over the settings in [store]: the theme, the tab bar of the active design over the
 * tabs from the settings, and the page of the selected tab. With [onboarding] (as main starts it) a
 * first start shows the region step and the tour.
 */
@Composable
fun ZedSecureApp(store: SettingsStore, repository: ConfigRepository, platform: Platform, onboarding: Boolean = false) {
    val settings by store.settings.collectAsState()
    val onUpdate: ((AppSettings) -> AppSettings) -> Unit = remember(store) { { change -> store.update(change) } }
    // The view models resolve the store and repository from this app's own Koin context.
    val koin = remember(store, repository) { koinApplication { modules(appModule(store, repository), homeModule) } }
    KoinIsolatedContext(koin) {
        ZedSecureTheme(
            darkTheme = when (settings.themeMode) {
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Dark -> true
                ThemeMode.Light -> false
            },
            dynamicColor = settings.dynamicColor,
            accentColor = settings.accentColor,
            amoledBlack = settings.amoled,
            colorStyle = settings.colorStyle,
            colorContrast = settings.colorContrast,
            animateColors = settings.animationsEnabled,
            design = settings.appDesign,
            bento = settings.bento,
            glass = settings.glass,
            languageTag = settings.language,
            fontScale = settings.fontScale,
            font = settings.uiFont,
            uiScale = settings.uiScale,
        ) {
            CompositionLocalProvider(LocalPlatform provides platform, LocalSettings provides settings) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Shell(settings, onUpdate, repository, platform, onboarding)
                }
            }
        }
    }
}

/** The tab bar of the active design and the selected tab's page. */
@Composable
private fun Shell(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    repository: ConfigRepository,
    platform: Platform,
    onboarding: Boolean,
) {
    val available = remember(platform) {
        NavTab.entries.filter { it != NavTab.Apps || platform.supportsPerAppProxy }.toSet()
    }
    val tabs = remember(settings.navTabs, available) { NavTabs.parse(settings.navTabs, available).map(TopDestination::of) }
    val currentState = rememberSaveable { mutableStateOf(TopDestination.Home) }
    var current by currentState
    // A page may open a destination that is not on the bar (the home's log button opens Logs); a tab
    // taken off the bar leaves its page for the first tab.
    LaunchedEffect(tabs) { if (current !in tabs) current = tabs.first() }
    val select: (TopDestination) -> Unit = { current = it }

    // Scrolling hides the dock and shrinks the glass bar; a design switch starts both afresh.
    val dockShown = remember { mutableStateOf(true) }
    val glassMini = remember { mutableStateOf(false) }
    LaunchedEffect(settings.appDesign) { applyInitialDockState(dockShown, glassMini) }

    val latestSettings = rememberUpdatedState(settings)
    val latestTabs = rememberUpdatedState(tabs)
    // One page for every design: a design switch moves it, with the settings page it has open, into
    // the new design's frame. With swipe navigation a sideways drag opens the neighbouring tab.
    val page = remember(repository, onUpdate) {
        movableContentOf { padding: PaddingValues, modifier: Modifier ->
            val shown = currentState.value
            val swipe = if (latestSettings.value.swipeNavigation) Modifier.swipeBetweenTabs(latestTabs.value, shown, select) else Modifier
            Box(modifier.fillMaxSize().then(swipe).testTag("page:${shown.name}")) {
                Page(shown, latestSettings.value, onUpdate, repository, padding, select)
            }
        }
    }
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        when {
            settings.appDesign == AppDesign.Glass -> {
                val chrome = rememberGlassChrome()
                val search = remember { GlassSearchState() }
                val tilt = rememberGlassTilt(settings.glass.motionHighlights)
                GlassWallpaperLayer(chrome.wall)
                CompositionLocalProvider(LocalGlassSearch provides search) {
                    page(
                        PaddingValues(bottom = GlassTabBarHeight + GlassTabBarMargin + bottomInset),
                        Modifier
                            .layerBackdrop(chrome.page)
                            .nestedScroll(remember(settings.glass.shrinkTabBar) { GlassScrollConnection(settings.glass.shrinkTabBar, glassMini) }),
                    )
                }
                GlassTopEdge(chrome.combined, Modifier.align(Alignment.TopCenter))
                GlassTabBar(
                    tabs = tabs,
                    current = current,
                    onSelect = select,
                    backdrop = chrome.combined,
                    minimized = glassMini.value,
                    onExpand = { glassMini.value = false },
                    search = search,
                    onOpenSearch = { search.active = true },
                    modifier = Modifier.align(Alignment.BottomCenter).testTag("tabbar-glass"),
                    tilt = tilt,
                )
            }
            settings.appDesign == AppDesign.Bento && settings.bento.navStyle == NavBarStyle.Dock -> {
                page(
                    PaddingValues(bottom = BentoDockHeight + BentoDockMargin + bottomInset),
                    Modifier.nestedScroll(remember(settings.bento.dockAutoHide) { DockScrollConnection(settings.bento.dockAutoHide, dockShown) }),
                )
                BentoDock(tabs, current, select, dockShown.value, Modifier.align(Alignment.BottomCenter).testTag("tabbar-bento"))
            }
            else -> {
                // Bento keeps its own bar style; the other designs share the app-wide one.
                val style = if (settings.appDesign == AppDesign.Bento) settings.bento.navStyle else settings.navBarStyle
                Scaffold(
                    containerColor = MaterialTheme.colorScheme.background,
                    bottomBar = { ZedNavBar(style, tabs, current, select, Modifier.testTag("tabbar-pixel")) },
                ) { padding -> page(padding, Modifier) }
            }
        }
        ToastHost(platform, Modifier.padding(bottom = 96.dp))
        // The first start's region step and the guided tour draw over everything.
        OnboardingOverlay(
            currentState,
            firstStart = onboarding && !settings.onboardingDone,
            onFinished = { region -> onUpdate { it.copy(onboardingDone = true, region = region) } },
        )
    }
}

/**
 * A sideways drag across the page that no child takes (a strip's own scroll, the page's vertical
 * scroll) opens the neighbouring tab in the bar's order: the next one when the drag goes against
 * the reading direction.
 */
private fun Modifier.swipeBetweenTabs(tabs: List<TopDestination>, current: TopDestination, select: (TopDestination) -> Unit): Modifier =
    composed {
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        pointerInput(tabs, current, rtl) {
            val distance = 64.dp.toPx()
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                var dx = 0f
                var dy = 0f
                var swiping = false
                while (true) {
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    // A child that took the drag keeps it.
                    if (change.isConsumed && !swiping) return@awaitEachGesture
                    if (!change.pressed) break
                    dx += change.position.x - change.previousPosition.x
                    dy += change.position.y - change.previousPosition.y
                    if (!swiping) {
                        if (abs(dx) < viewConfiguration.touchSlop && abs(dy) < viewConfiguration.touchSlop) continue
                        // Past the slop, a mostly vertical drag is the page's scroll.
                        if (abs(dy) >= abs(dx)) return@awaitEachGesture
                        swiping = true
                    }
                    // Taken, so the press under the pointer makes no click.
                    change.consume()
                }
                if (!swiping || abs(dx) < distance) return@awaitEachGesture
                tabs.getOrNull(tabs.indexOf(current) + if ((dx < 0) != rtl) 1 else -1)?.let(select)
            }
        }
    }

/** The page of one destination; [select] lets a page open another tab (the home's log button). */
@Composable
private fun BoxScope.Page(
    destination: TopDestination,
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    repository: ConfigRepository,
    contentPadding: PaddingValues,
    select: (TopDestination) -> Unit,
) {
    when (destination) {
        TopDestination.Home -> HomePage(contentPadding, settings, onOpenTab = select)
        TopDestination.Servers -> ServersScreen(repository, settings, contentPadding)
        TopDestination.Subscriptions -> SubscriptionsTabPage(repository, contentPadding)
        TopDestination.Vault -> VaultScreen(repository, contentPadding)
        TopDestination.SpeedTest -> SpeedTestScreen(contentPadding)
        TopDestination.Map -> MapScreen(
            contentPadding,
            reduceMotion = !settings.animationsEnabled,
            savedOriginCode = settings.mapOriginCode,
            savedOriginLabel = settings.mapOriginLabel,
            onRealLocation = { code, label -> onUpdate { it.copy(mapOriginCode = code, mapOriginLabel = label) } },
        )
        TopDestination.Logs -> LogsTabPage(contentPadding, Modifier)
        TopDestination.Routing -> RoutingPage(settings, onUpdate, repository, contentPadding, Modifier)
        TopDestination.Settings -> SettingsScreen(settings, onUpdate, repository, contentPadding)
        // The desktop has no per-app proxy, so the Apps tab is never offered; its title stands in.
        TopDestination.Apps -> Placeholder(destination, contentPadding)
    }
}

/** The title of a destination that has no page here. */
@Composable
private fun BoxScope.Placeholder(destination: TopDestination, contentPadding: PaddingValues) {
    Text(
        stringResource(destination.labelRes),
        Modifier.align(Alignment.Center).padding(contentPadding),
        style = MaterialTheme.typography.headlineMedium,
    )
}
