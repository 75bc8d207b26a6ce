/*
 * Gives composables read access to the current glass look and design state: colors, prefs and the
 * latin flag come from LocalGlassLook, and the active flag compares LocalAppDesign with
 * AppDesign.Glass.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.ui.theme.LocalAppDesign

object Glass {
    /** The resolved glass palette of the nearest provided look. */
    val colors: GlassColors
        @Composable @ReadOnlyComposable get() = LocalGlassLook.current.colors

    val prefs: GlassPrefs
        @Composable @ReadOnlyComposable get() = LocalGlassLook.current.prefs

    /** False for scripts that take no letter spacing (Persian). */
    val latin: Boolean
        @Composable @ReadOnlyComposable get() = LocalGlassLook.current.latin

    /** True only when the Glass design is the active app design. */
    val active: Boolean
        @Composable @ReadOnlyComposable get() = LocalAppDesign.current == AppDesign.Glass
}
