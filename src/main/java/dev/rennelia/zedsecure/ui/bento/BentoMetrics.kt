/*
 * Gives layout sizes in dp that shrink when the density preference is Compact, read from
 * Bento.prefs during composition.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.domain.model.BentoDensity

/**
 * Sizes that follow the current density preference; [gutter] is fixed.
 */
object BentoMetrics {
    /**
     * Example: Compact yields 6.dp, any other density 8.dp.
     */
    @Composable fun gap() = if (Bento.prefs.density == BentoDensity.Compact) 6.dp else 8.dp
    @Composable fun tileRow() = if (Bento.prefs.density == BentoDensity.Compact) 116.dp else 134.dp
    @Composable fun rowMin() = if (Bento.prefs.density == BentoDensity.Compact) 54.dp else 62.dp
    @Composable fun pad() = if (Bento.prefs.density == BentoDensity.Compact) 13.dp else 16.dp
    /**
     * Same 16.dp under every density.
     */
    val gutter = 16.dp

    // Several screens read these sizes as properties (`BentoMetrics.gap`); the getters give the
    // same sizes as the functions above.
    val gap: Dp @Composable get() = gap()
    val tileRow: Dp @Composable get() = tileRow()
    val rowMin: Dp @Composable get() = rowMin()
    val pad: Dp @Composable get() = pad()
}
