/*
 * Stands in for com.kyant.backdrop.effects: blur uses the desktop's own blur render effect,
 * vibrancy a saturation colour matrix; lens refraction has no desktop counterpart and draws the
 * backdrop unbent.
 */
package com.kyant.backdrop.effects

import com.kyant.backdrop.BackdropEffectScope

/** Blurs the backdrop by [radius] pixels. */
fun BackdropEffectScope.blur(radius: Float) {
    blurRadius = radius
}

/** Boosts the saturation of the backdrop. */
fun BackdropEffectScope.vibrancy() {
    vibrant = true
}

/** Lens refraction at the rim; a plain stand-in that leaves the backdrop as it is. */
@Suppress("UNUSED_PARAMETER")
fun BackdropEffectScope.lens(refractionHeight: Float, refractionAmount: Float, chromaticAberration: Boolean = false) {
}
