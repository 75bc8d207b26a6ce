/*
 * Composable function value that renders ServerCardPreview with the given Color and the
 * Boolean argument fixed to true.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ServerCardOnPreviewLambda1: @Composable (Color) -> Unit = { c ->
        ServerCardPreview(c, true)
}
