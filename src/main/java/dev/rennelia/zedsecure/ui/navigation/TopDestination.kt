/*
 * Lists the app's top-level destinations and pairs each one with a localized label resource, an
 * icon and the NavTab it represents. Declaration order is the order that entries returns. The
 * companion lookup turns a NavTab back into its destination by scanning those entries.
 */
package dev.rennelia.zedsecure.ui.navigation

import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_dns
import dev.rennelia.zedsecure.shared.resources.ic_description
import dev.rennelia.zedsecure.shared.resources.ic_encrypted
import dev.rennelia.zedsecure.shared.resources.ic_fill_alt_route
import dev.rennelia.zedsecure.shared.resources.ic_fill_apps
import dev.rennelia.zedsecure.shared.resources.ic_home
import dev.rennelia.zedsecure.shared.resources.ic_map
import dev.rennelia.zedsecure.shared.resources.ic_settings
import dev.rennelia.zedsecure.shared.resources.ic_speed
import dev.rennelia.zedsecure.shared.resources.ic_sync
import dev.rennelia.zedsecure.shared.resources.nav_apps
import dev.rennelia.zedsecure.shared.resources.nav_home
import dev.rennelia.zedsecure.shared.resources.nav_locked
import dev.rennelia.zedsecure.shared.resources.nav_logs
import dev.rennelia.zedsecure.shared.resources.nav_map
import dev.rennelia.zedsecure.shared.resources.nav_routing
import dev.rennelia.zedsecure.shared.resources.nav_servers
import dev.rennelia.zedsecure.shared.resources.nav_settings
import dev.rennelia.zedsecure.shared.resources.nav_speed
import dev.rennelia.zedsecure.shared.resources.nav_subs
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/** Top-level navigation destination: label, icon and the [NavTab] it maps to. */
enum class TopDestination(
    val labelRes: StringResource,
    val icon: DrawableResource,
    val tab: NavTab,
) {
    /**
     * No NavTab value is used by two entries here, so of never has to choose between matches.
     */
    Home(Res.string.nav_home, Res.drawable.ic_home, NavTab.Home),
    Servers(Res.string.nav_servers, Res.drawable.ic_dns, NavTab.Servers),
    Subscriptions(Res.string.nav_subs, Res.drawable.ic_sync, NavTab.Subscriptions),
    Vault(Res.string.nav_locked, Res.drawable.ic_encrypted, NavTab.Vault),
    SpeedTest(Res.string.nav_speed, Res.drawable.ic_speed, NavTab.SpeedTest),
    Map(Res.string.nav_map, Res.drawable.ic_map, NavTab.Map),
    Logs(Res.string.nav_logs, Res.drawable.ic_description, NavTab.Logs),
    Routing(Res.string.nav_routing, Res.drawable.ic_fill_alt_route, NavTab.Routing),
    Apps(Res.string.nav_apps, Res.drawable.ic_fill_apps, NavTab.Apps),
    /**
     * A NavTab left without an entry here makes of throw when asked for it, and reordering these
     * lines reorders entries.
     */
    Settings(Res.string.nav_settings, Res.drawable.ic_settings, NavTab.Settings);

    /**
     * of walks entries in declaration order and compares each tab with ==. On no match, first
     * raises NoSuchElementException. For NavTab.Logs it stops at the seventh entry and returns
     * Logs.
     */
    companion object {
        /** Destination for the given tab; throws if none matches. */
        fun of(tab: NavTab): TopDestination = entries.first { it.tab == tab }
    }
}
