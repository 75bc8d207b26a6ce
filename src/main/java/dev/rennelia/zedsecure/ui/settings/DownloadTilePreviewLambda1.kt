/*
 * Composable function value that renders TrafficTilePreview with the download icon, the
 * localized download label and the caller's Color.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.ic_download
import org.jetbrains.compose.resources.stringResource

internal val DownloadTilePreviewLambda1: @Composable (Color) -> Unit = { c ->
        // stringResource is itself composable, so the label is resolved here during composition,
        // not when the value is created.
        TrafficTilePreview(
            Res.drawable.ic_download,
            stringResource(Res.string.home_download),
            c,
        )
}
