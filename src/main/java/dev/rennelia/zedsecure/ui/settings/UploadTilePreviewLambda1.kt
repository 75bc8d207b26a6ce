/*
 * Composable function value that renders TrafficTilePreview with the upload icon, the
 * localized upload label and the caller's Color.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_upload
import dev.rennelia.zedsecure.shared.resources.ic_upload
import org.jetbrains.compose.resources.stringResource

internal val UploadTilePreviewLambda1: @Composable (Color) -> Unit = { c ->
        // stringResource is itself composable, so the label is resolved here during composition,
        // not when the value is created.
        TrafficTilePreview(
            Res.drawable.ic_upload,
            stringResource(Res.string.home_upload),
            c,
        )
}
