/*
 * Bottom-nav rendering styles as plain constants with no attached data. Glass and Bento are the
 * design families' own bars.
 */
package dev.rennelia.zedsecure.domain.model

/** How the bottom nav renders. */
enum class NavBarStyle {
    FloatingPill,
    FullBar,
    ExpressivePill,
    CompactDock,
    Underline,
    Minimal,
    Dock,
    Glass,
    Bento,
}
