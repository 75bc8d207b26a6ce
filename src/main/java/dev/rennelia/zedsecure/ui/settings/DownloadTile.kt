/*
 * Renders the download-counter preview by handing an icon, a label, an accent colour and c to
 * TrafficTilePreview. The accent is the stored ARGB long converted to a Color, or the theme's
 * primary colour when none is stored.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.ic_download
import dev.rennelia.zedsecure.ui.theme.argbLongToColor
import org.jetbrains.compose.resources.stringResource

/**
 * Preview tile for the download-speed counter.
 */
@Composable
internal fun DownloadTile(s: AppSettings, cs: ColorScheme, c: Color) {
    // A stored colour always takes precedence, and cs.primary is used only when
    // customDownloadColor is null.
    TrafficTilePreview(
        Res.drawable.ic_download,
        stringResource(Res.string.home_download),
        s.customDownloadColor?.let(::argbLongToColor) ?: cs.primary,
        c,
    )
}
