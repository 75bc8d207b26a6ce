/*
 * Composable function value that takes a Color and renders ConnectButtonPreview with it
 * unchanged.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ConnectButtonPreviewLambda1: @Composable (Color) -> Unit = { c ->
        ConnectButtonPreview(c)
}
