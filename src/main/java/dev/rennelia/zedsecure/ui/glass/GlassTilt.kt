/*
 * Declares the glass highlight's default angle and a per-platform tilt state for it.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Default angle of the glass highlight. */
const val GlassLightAngle: Float = 45f

@Composable
expect fun rememberGlassTilt(enabled: Boolean): State<Float>
