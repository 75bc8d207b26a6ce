/*
 * Copies each Int that a flow emits into a Compose int state, so readers always see the most
 * recent step.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class StepCollector(private val stepDelegate: MutableIntState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        stepDelegate.intValue = value
    }
}
