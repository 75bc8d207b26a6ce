/*
 * Declares the glass highlight's default angle and the tilt state for it.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember

/** Default angle of the glass highlight. */
const val GlassLightAngle: Float = 45f

// On desktop the light stays at [GlassLightAngle].
@Composable
fun rememberGlassTilt(enabled: Boolean): State<Float> =
    remember { mutableFloatStateOf(GlassLightAngle) }
