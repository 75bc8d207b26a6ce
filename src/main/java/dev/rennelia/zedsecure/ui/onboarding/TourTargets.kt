/*
 * Where the tour's spotlight targets are on screen. An element tagged with Modifier.tourTarget
 * records its window bounds under its key while it is composed and drops them when it leaves, so
 * the overlay only spotlights what is really shown.
 */
package dev.rennelia.zedsecure.ui.onboarding

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/** Window bounds of the tagged tour targets, by key. */
object TourTargets {
    internal val bounds = mutableStateMapOf<String, Rect>()

    /** The key of the nav bar item of the tab named [name] (a TopDestination name). */
    fun nav(name: String): String = "nav:$name"
}

/** Tags this element as the tour target [key]. */
fun Modifier.tourTarget(key: String): Modifier = composed {
    DisposableEffect(key) { onDispose { TourTargets.bounds.remove(key) } }
    onGloballyPositioned { TourTargets.bounds[key] = it.boundsInWindow() }
}
