/*
 * Draws the app's floating glass bottom tab bar, which switches between a full tab row, a
 * minimized form and a search form. The mode is derived on every recomposition from the search
 * state and the minimized flag, and AnimatedContent animates each change of mode. The bar is
 * padded above the navigation bar or keyboard, whichever is taller. The private circle helpers
 * build round buttons whose diameter equals the bar height, so they line up with the bar.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_search
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import org.jetbrains.compose.resources.stringResource

/**
 * A static local with a null default, so any reader outside a provider gets null and must handle
 * it; changing the provided value recomposes the whole subtree beneath the provider.
 */
internal val LocalGlassSearch = staticCompositionLocalOf<GlassSearchState?> { null }

/** Height of the tab bar and diameter of its circle buttons. */
val GlassTabBarHeight: Dp = 62.dp

/** Margin between the floating bar and the bottom inset (navigation bar / keyboard). */
val GlassTabBarMargin: Dp = 22.dp

/** The glass icon for each destination. */
fun glassTabIcon(destination: TopDestination): ImageVector = when (destination) {
    // Without an else branch this when must stay exhaustive, so every new TopDestination needs an
    // icon here.
    TopDestination.Home -> GlassIcons.house
    TopDestination.Servers -> GlassIcons.server
    TopDestination.Subscriptions -> GlassIcons.cloud
    TopDestination.Vault -> GlassIcons.lock
    TopDestination.SpeedTest -> GlassIcons.gauge
    TopDestination.Map -> GlassIcons.mapFill
    TopDestination.Logs -> GlassIcons.logs
    TopDestination.Routing -> GlassIcons.routing
    TopDestination.Apps -> GlassIcons.apps
    TopDestination.Settings -> GlassIcons.gear
}

/**
 * The liquid-glass tab bar. It animates between three modes:
 *  - SEARCH while the search state is active,
 *  - MINI when minimized,
 *  - FULL otherwise.
 */
@Composable
fun GlassTabBar(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    backdrop: Backdrop?,
    minimized: Boolean,
    onExpand: () -> Unit,
    search: GlassSearchState,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier,
    tilt: State<Float>? = null,
) {
    // Search takes precedence over minimized: with search active and minimized true the mode is
    // still Search.
    val mode = when {
        search.active -> BarMode.Search
        minimized -> BarMode.Mini
        else -> BarMode.Full
    }
    // Padding for the union of the navigation bar and IME insets uses the larger bottom inset;
    // with a 300dp keyboard over a 48dp bar the bar rests 322dp above the screen bottom. Height
    // comes last, so the 62dp is the height left after all padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
            .padding(start = 16.dp, end = 16.dp, bottom = GlassTabBarMargin)
            .height(GlassTabBarHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content lambda receives targetMode rather than mode, so while one mode animates into
        // another, the outgoing and incoming content each draw with their own mode.
        AnimatedContent(
            targetState = mode,
            transitionSpec = { modeTransition(this) },
            label = "glass-tab-mode",
        ) { targetMode ->
            glassTabBarContent(
                tabs = tabs,
                current = current,
                onSelect = onSelect,
                backdrop = backdrop,
                tilt = tilt,
                onOpenSearch = onOpenSearch,
                onExpand = onExpand,
                search = search,
                scope = this,
                mode = targetMode,
            )
        }
    }
}

/** Circular glass button with the search icon. */
@Composable
private fun SearchCircle(backdrop: Backdrop?, tilt: State<Float>?, onClick: () -> Unit) {
    // Using the bar height as the diameter keeps the circle flush with the bar's top and bottom.
    GlassCircleButton(
        icon = GlassIcons.search,
        contentDescription = stringResource(Res.string.action_search),
        onClick = onClick,
        backdrop = backdrop,
        tilt = tilt,
        diameter = GlassTabBarHeight,
        iconSize = 24.dp,
    )
}

/** The current tab as a circular, tinted glass icon button. */
@Composable
private fun CurrentTabCircle(current: TopDestination, backdrop: Backdrop?, tilt: State<Float>?, onClick: () -> Unit) {
    // The icon and accessibility label come from the current destination, with the glass tint
    // marking it as selected.
    GlassCircleButton(
        icon = glassTabIcon(current),
        contentDescription = stringResource(current.labelRes),
        onClick = onClick,
        tint = Glass.colors.tint,
        backdrop = backdrop,
        tilt = tilt,
        diameter = GlassTabBarHeight,
        iconSize = 26.dp,
    )
}
