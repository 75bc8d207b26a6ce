/*
 * Singleton composable function value that renders ServerCardPreview with the given Color and the
 * Boolean argument fixed to false.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object ServerCardOffPreviewLambda1 : @Composable (c: Color) -> Unit {
    @Composable
    override fun invoke(c: Color) {
        ServerCardPreview(c, false)
    }
}
