/*
 * Composable function value that takes a Color and renders TapHintPreview with it, the
 * same as TapHintPreviewLambda1.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val TapHintPreviewLambda2: @Composable (Color) -> Unit = { c ->
        TapHintPreview(c)
}
