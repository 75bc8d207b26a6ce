/*
 * Bundles two layer backdrops and one general backdrop into a single value.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Stable
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop

/**
 * Stable lets Compose skip recomposition when the same instance is passed again.
 */
@Stable
class GlassChromeBackdrops(
    val wall: LayerBackdrop,
    val page: LayerBackdrop,
    val combined: Backdrop,
)
