/*
 * Composable function value that takes a Color and renders TapHintPreview with it
 * unchanged.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val TapHintPreviewLambda1: @Composable (Color) -> Unit = { c ->
        TapHintPreview(c)
}
