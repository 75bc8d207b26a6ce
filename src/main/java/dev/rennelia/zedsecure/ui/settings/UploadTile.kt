/*
 * Mirrors DownloadTile for the upload counter, passing its own icon and label to
 * TrafficTilePreview. The accent is the stored ARGB long converted to a Color, or the theme's
 * tertiary colour when none is stored.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_upload
import dev.rennelia.zedsecure.shared.resources.ic_upload
import dev.rennelia.zedsecure.ui.theme.argbLongToColor
import org.jetbrains.compose.resources.stringResource

/**
 * Preview tile for the upload-speed counter.
 */
@Composable
internal fun UploadTile(s: AppSettings, cs: ColorScheme, c: Color) {
    // The tertiary fallback keeps the upload tile's default colour distinct from the download
    // tile's primary.
    TrafficTilePreview(
        Res.drawable.ic_upload,
        stringResource(Res.string.home_upload),
        s.customUploadColor?.let(::argbLongToColor) ?: cs.tertiary,
        c,
    )
}
