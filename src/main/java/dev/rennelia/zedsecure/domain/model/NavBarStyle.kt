/*
 * Bottom-nav rendering styles as plain constants with no attached data.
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
}
