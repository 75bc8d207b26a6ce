/*
 * Stands in for com.kyant.backdrop (only an Android build of it is published): the members the
 * app's glass chrome calls. A Backdrop is something a surface can draw behind itself, seen from
 * that surface's own place on screen.
 */
package com.kyant.backdrop

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates

/** Content a glass surface samples and draws behind itself. */
interface Backdrop {
    /** Draws this backdrop into the receiver, lined up for a surface placed at [coordinates]. */
    fun DrawScope.drawBackdrop(coordinates: LayoutCoordinates)

    /** Counts the recordings of the content; a surface reads it while drawing to follow them. */
    val version: Int
}

/** Skia on the desktop always has the blur render effect. */
fun isRenderEffectSupported(): Boolean = true
