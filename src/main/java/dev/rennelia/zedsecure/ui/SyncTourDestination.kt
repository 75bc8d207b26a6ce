/*
 * Advancing the onboarding tour switches the top-level screen by writing the mapped destination
 * into the caller's shared state.
 */
package dev.rennelia.zedsecure.ui

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.onboarding.TourDestination
import dev.rennelia.zedsecure.ui.onboarding.TourStep

// При смене шага тура — переключаем экран.
fun syncTourDestination(step: TourStep, current: MutableState<TopDestination>) {
    // As an expression, this when must be exhaustive, so every new TourDestination needs a branch
    // here.
    current.value = when (step.destination) {
        TourDestination.Home -> TopDestination.Home
        TourDestination.Servers -> TopDestination.Servers
        TourDestination.Settings -> TopDestination.Settings
    }
}
