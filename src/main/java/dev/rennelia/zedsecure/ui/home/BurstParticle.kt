/*
 * One particle of a burst, with position, velocity and a life that starts at 1, all mutable in
 * place, and a fixed colour, radius and shape.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.ui.graphics.Color

private class BurstParticle(
    var x: Float, var y: Float, var vx: Float, var vy: Float,
    val color: Color, val radius: Float, val square: Boolean, var life: Float = 1f,
)
