/*
 * Sets the row's semantics selected flag from a fixed boolean.
 */
package dev.rennelia.zedsecure.ui.onboarding

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

/**
 * Marks the picking row as selected for assistive tech.
 */
private class RegionStepSelectedSemantics(private val active: Boolean) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Screen readers then announce whether this row is chosen.
     */
    override fun invoke(p1: SemanticsPropertyReceiver) { p1.selected = active }
}
