/*
 * Composable function value that takes a Color and renders ConnectButtonPreview with it,
 * the same as ConnectButtonPreviewLambda1.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ConnectButtonPreviewLambda2: @Composable (Color) -> Unit = { c ->
        ConnectButtonPreview(c)
}
