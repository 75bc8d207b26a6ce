/*
 * Declares three phases, in the order Off, Busy, then On.
 */
package dev.rennelia.zedsecure.ui.glass

enum class GlassZPhase {
    Off,
    Busy,
    On,
}
