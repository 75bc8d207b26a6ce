/*
 * Singleton composable function value that takes a Color and renders TapHintPreview with it, the
 * same as TapHintPreviewLambda1.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private object TapHintPreviewLambda2 : @Composable (c: Color) -> Unit {
    @Composable
    override fun invoke(c: Color) {
        TapHintPreview(c)
    }
}
