/*
 * Singleton composable function value that renders TrafficTilePreview with the download icon, the
 * localized download label and the caller's Color.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.ic_download
import org.jetbrains.compose.resources.stringResource

private object DownloadTilePreviewLambda1 : @Composable (c: Color) -> Unit {
    @Composable
    override fun invoke(c: Color) {
        // stringResource is itself composable, so the label is resolved here during composition,
        // not when the object is created.
        TrafficTilePreview(
            Res.drawable.ic_download,
            stringResource(Res.string.home_download),
            c,
        )
    }
}
