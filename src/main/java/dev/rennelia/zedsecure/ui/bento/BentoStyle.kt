package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable

import dev.rennelia.zedsecure.domain.model.BentoPrefs

/** Style state for the bento primitives: colors, prefs and the latin flag. */
@Immutable
class BentoStyle(val colors: BentoColors, val prefs: BentoPrefs, val latin: Boolean)
