/*
 * The steps of the onboarding tour, in order. Each names the tab it happens on, the tourTarget key
 * of the element it spotlights and its caption. syncTourDestination switches the app to a step's
 * tab; the overlay finds the target's bounds through TourTargets.
 */
package dev.rennelia.zedsecure.ui.onboarding

/** One stop of the tour: shown on [destination], spotlighting the element tagged [target]. */
enum class TourStep(val destination: TourDestination, val target: String, val title: String, val caption: String) {
    Connect(TourDestination.Home, "core", "Connect", "Tap here to connect to the selected server; tap again to disconnect."),
    Servers(TourDestination.Servers, "server-card", "Your servers", "Pick the server to use. Import links, files or subscriptions from the menu."),
    Settings(TourDestination.Settings, TourTargets.nav("Settings"), "Settings", "Change the look, routing, DNS and more here. You can take this tour again from Settings."),
}
