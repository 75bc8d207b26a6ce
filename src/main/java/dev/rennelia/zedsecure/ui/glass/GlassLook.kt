package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Immutable
import dev.rennelia.zedsecure.domain.model.GlassPrefs

/** Resolved colors and preferences for the glass UI. */
@Immutable
class GlassLook(val colors: GlassColors, val prefs: GlassPrefs, val latin: Boolean)
