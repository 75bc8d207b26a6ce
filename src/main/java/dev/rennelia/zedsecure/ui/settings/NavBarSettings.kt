/*
 * Builds the settings page for the floating navigation bar and a one-line summary of its tabs.
 * Both read the stored tab string through NavTabs.parse, with the tab set that availableNavTabs
 * allows for the platform's per-app proxy support. The page shows a preview bar, a swipe toggle, a
 * style choice and a tab editor. Every change goes through onUpdate as a function from the old
 * AppSettings to the new one. The editor writes tabs back as their names joined by commas, the
 * same string that parse reads.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwipeLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.nav_footnote
import dev.rennelia.zedsecure.shared.resources.nav_style_title
import dev.rennelia.zedsecure.shared.resources.navbar_page_sub
import dev.rennelia.zedsecure.shared.resources.section_style
import dev.rennelia.zedsecure.shared.resources.section_tabs
import dev.rennelia.zedsecure.shared.resources.sw
import dev.rennelia.zedsecure.shared.resources.swipe_switch_sub
import dev.rennelia.zedsecure.shared.resources.swipe_switch_title
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.platform.localPlatform
import org.jetbrains.compose.resources.stringResource

/**
 * The tabs a profile can place: every known tab, except Apps when the platform can't
 * proxy per app.
 */
fun availableNavTabs(perApp: Boolean): Set<NavTab> =
    NavTab.entries.filter { it != NavTab.Apps || perApp }.toSet()

/** Joins the labels of the configured tabs, separated by " · ". */
@Composable
fun navTabsSummary(settings: AppSettings): String {
    val perApp = dev.rennelia.zedsecure.ui.platform.localPlatform.current.supportsPerAppProxy
    // Parse gets the same allowed set the settings page uses, so this summary and the editor read
    // the stored string the same way.
    val labels = NavTabs.parse(settings.navTabs, availableNavTabs(perApp))
        .map { stringResource(TopDestination.of(it).labelRes) }
    // An empty tab list gives an empty string. Two tabs give their two labels with one " · "
    // between them.
    return labels.joinToString(" · ")
}

/**
 * Pick the floating navigation bar's layout, and reorder / pick which [NavTab]s it shows.
 */
@Composable
fun NavBarSettingsPage(
    settings: AppSettings,
    contentPadding: PaddingValues,
    modifier: Modifier,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) {
    val bento = settings.appDesign == AppDesign.Bento
    // Only the tab editor uses this flag. The style choice depends on bento alone.
    val glass = settings.appDesign == AppDesign.Glass
    val perApp = dev.rennelia.zedsecure.ui.platform.localPlatform.current.supportsPerAppProxy
    // The set is rebuilt only when the platform's per-app support changes.
    val available = remember(perApp) { availableNavTabs(perApp) }
    val navTabs = settings.navTabs
    // The parse reruns when the stored string or the allowed set changes. Otherwise the parsed
    // list is reused across recompositions.
    val tabs = remember(navTabs, available) { NavTabs.parse(settings.navTabs, available) }
    // Bento reads its own nested style. Glass and every other design read the shared navBarStyle.
    val style = if (bento) settings.bento.navStyle else settings.navBarStyle

    SettingsPageScaffold(
        title = stringResource(Res.string.nav_style_title),
        subtitle = stringResource(Res.string.navbar_page_sub),
        contentPadding = contentPadding,
        modifier = modifier,
        art = SettingsArts.Mode,
    ) {
        // This bar is a live preview. Its first tab is marked current, or none when the list is
        // empty, and taps do nothing.
        FloatingNavBar(
            currentRoute = remember(tabs) { tabs.firstOrNull()?.let { TopDestination.of(it).route } },
            destinations = tabs,
            onSelect = {},
            modifier = Modifier.padding(start = 4.dp),
            settings = settings,
            estimateMode = true,
        )
        // The Bento design keeps its own nav style; every other design shares one.
        Group(title = stringResource(Res.string.section_style)) {
            // Horizontal swipe between tabs is the same on every navigation-bar style.
            KSetRow(
                icon = Icons.Rounded.SwipeLeft, drawable = Res.drawable.sw,
                title = stringResource(Res.string.swipe_switch_title),
                caption = stringResource(Res.string.swipe_switch_sub),
                selected = settings.swipeNavigation,
                onToggle = { on: Boolean -> onUpdate { it.copy(swipeNavigation = on) } },
            )
            // The handler writes to the same field that style was read from, so the highlighted
            // option always matches the stored one.
            KChoiceGroup(
                options = NavBarStyle.entries, selected = style,
                onSelect = { v ->
                    if (bento) onUpdate { it.copy(bento = it.bento.copy(navStyle = v)) }
                    else onUpdate { it.copy(navBarStyle = v) }
                },
                label = { it.label }, description = { it.desc },
            )
        }

        Group(
            title = stringResource(Res.string.section_tabs),
            footnote = stringResource(Res.string.nav_footnote),
        ) {
            SettingTile(SettingsArts.Tabs) {
                // The editor hands back the full new list, which is stored as tab names joined by
                // ",". For example, Apps alone is stored as "Apps".
                NavTabsEditor(
                    tabs = tabs,
                    available = available,
                    glass = glass,
                    compact = false,
                    onTabsChange = { updated -> onUpdate { it.copy(navTabs = updated.joinToString(",") { tab -> tab.name }) } },
                )
            }
        }
    }
}
