/*
 * Every bottom-nav destination; NavTabs parses and encodes these by their exact constant names.
 */
package dev.rennelia.zedsecure.domain.model

/** The destinations the user can put in the bottom nav. */
enum class NavTab {
    Home, Servers, Subscriptions, Vault, SpeedTest, Map, Logs, Routing, Apps, Settings
}
