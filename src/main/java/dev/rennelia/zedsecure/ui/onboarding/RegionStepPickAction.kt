/*
 * Forwards the stored region code to the pick callback when invoked.
 */
package dev.rennelia.zedsecure.ui.onboarding

/**
 * On-click action that picks the region bound to this row.
 */
private class RegionStepPickAction(private val onPick: (String) -> Unit, private val code: String?) : () -> Unit {
    override fun invoke() { onPick(code!!) }
}
