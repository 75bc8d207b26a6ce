/*
 * Stands in for com.kyant.backdrop's effect scope: the effects block of drawBackdrop runs in it and
 * records which effects the surface asked for. It is a Density, so effects take dp.toPx().
 */
package com.kyant.backdrop

import androidx.compose.ui.unit.Density

/** Collects the effects one drawBackdrop surface applies to the content behind it. */
class BackdropEffectScope internal constructor(density: Density) : Density by density {
    /** Blur radius in pixels; 0 means no blur. */
    var blurRadius: Float = 0f
        internal set

    /** Whether colours behind the surface are made more saturated. */
    var vibrant: Boolean = false
        internal set
}
