/*
 * Gives composables read access to the current Bento style and design state: colors, prefs and the
 * latin flag come from LocalBentoStyle, and the active flag compares LocalAppDesign with
 * AppDesign.Bento.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.BentoPrefs
import dev.rennelia.zedsecure.ui.theme.LocalAppDesign

object Bento {
    val colors: BentoColors
        /**
         * Each getter reads the composition local when it is called, so a caller gets the nearest
         * provided style.
         */
        @Composable @ReadOnlyComposable get() = LocalBentoStyle.current.colors

    val prefs: BentoPrefs
        @Composable @ReadOnlyComposable get() = LocalBentoStyle.current.prefs

    val latin: Boolean
        @Composable @ReadOnlyComposable get() = LocalBentoStyle.current.latin

    /** True only when the Bento design is the active app design. */
    val active: Boolean
        @Composable @ReadOnlyComposable get() = LocalAppDesign.current == AppDesign.Bento
}
