/*
 * Groups five animated float states so drawing code can read each value as it changes.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.State

internal class ZMotion(
    val caust: State<Float>, val shine: State<Float>, val scan: State<Float>,
    val trace: State<Float>, val breathe: State<Float>,
)
