/*
 * Overwrites two caller-owned states with the starting layout, whatever they held before.
 */
package dev.rennelia.zedsecure.ui

import androidx.compose.runtime.MutableState

// Стартовое состояние: dock показан, шторка развёрнута.
fun applyInitialDockState(dockShown: MutableState<Boolean>, glassMini: MutableState<Boolean>) {
    dockShown.value = true
    glassMini.value = false
}
