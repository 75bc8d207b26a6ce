/*
 * Singleton composable function value that takes a Color and renders ConnectButtonPreview with it
 * unchanged.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object ConnectButtonPreviewLambda1 : @Composable (c: Color) -> Unit {
    @Composable
    override fun invoke(c: Color) {
        ConnectButtonPreview(c)
    }
}
