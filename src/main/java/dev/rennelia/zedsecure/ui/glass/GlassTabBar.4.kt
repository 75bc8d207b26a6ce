/*
 * Helpers for a glass-style tab bar. tabBarContent lays out one of three rows depending on
 * BarMode: the full tab pill with a search button, a single circle for the current tab with the
 * search button at the far edge, or that circle beside an open search capsule. The small receiver
 * functions fill in keyboard, semantics, graphics-layer and backdrop scopes, and indexAt turns a
 * touch x-position into a tab.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import dev.rennelia.zedsecure.ui.navigation.TopDestination

// Animated body of the tab bar: the full bar, the mini bar or the search field.
@Composable
private fun AnimatedContentScope.tabBarContent(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    backdrop: Backdrop,
    tilt: State<Float>,
    onOpenSearch: () -> Unit,
    onExpand: () -> Unit,
    search: GlassSearchState,
    shown: BarMode,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        when (shown) {
            // The pill has weight 1f, so it takes whatever width is left after the 10dp spacer and
            // the search circle.
            BarMode.Full -> {
                TabPill(
                    tabs = tabs,
                    current = current,
                    onSelect = onSelect,
                    backdrop = backdrop,
                    tilt = tilt,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                SearchCircle(backdrop, tilt, onOpenSearch)
            }

            BarMode.Mini -> {
                CurrentTabCircle(current, backdrop, tilt, onExpand)
                // This weighted spacer absorbs all free width, which pins the search circle to the
                // trailing edge.
                Spacer(Modifier.weight(1f))
                SearchCircle(backdrop, tilt, onOpenSearch)
            }

            BarMode.Search -> {
                // Leaving search closes it first, then expands the bar again.
                val expandSearch = remember(search, onExpand) { { search.close(); onExpand() } }
                CurrentTabCircle(current, backdrop, tilt, expandSearch)
                Spacer(Modifier.width(10.dp))
                SearchCapsule(search = search, backdrop = backdrop, tilt = tilt, modifier = Modifier.weight(1f))
            }
        }
    }
}

// Keyboard action of the search field: drops focus so the keyboard hides.
private fun KeyboardActionScope.clearSearchFocus(focusManager: FocusManager) {
    focusManager.clearFocus()
}

// The search field is announced by its placeholder text.
private fun SemanticsPropertyReceiver.describeSearchField(placeholder: String) {
    contentDescription = placeholder
}

private fun GlassSearchState.updateQuery(text: String) {
    // The query is written straight through with no trimming or filtering.
    query = text
}

private fun SemanticsPropertyReceiver.clearDescription() {
    contentDescription = ""
}

// Maps a touch x-position to a tab index; in RTL layouts slots count from the other edge.
private fun indexAt(padPx: Float, tabPx: Float, tabs: List<TopDestination>, rtl: Boolean, x: Float): Int {
    // Example: padPx 8, tabPx 100, x 250 gives 242 / 100 = 2.42, truncated to slot 2. With four
    // tabs in RTL that becomes 3 - 2 = 1. Touches in the padding or past the last tab are clamped
    // to the end slots. The tabs list must not be empty, because coerceIn rejects the range 0..-1.
    val slot = ((x - padPx) / tabPx).toInt().coerceIn(0, tabs.lastIndex)
    return if (rtl) tabs.lastIndex - slot else slot
}

private fun GraphicsLayerScope.applyBarScale(barScale: State<Float>) {
    // Both axes read the same value, so the bar scales uniformly.
    scaleX = barScale.value
    scaleY = barScale.value
}

// Glass effect chain drawn behind the tab pill's platter.
private fun BackdropEffectScope.platterEffects() {
    // The effects run in the order listed, and their dp sizes become pixels through the scope's
    // density.
    vibrancy()
    blur(12.dp.toPx())
    lens(14.dp.toPx(), 26.dp.toPx())
}
