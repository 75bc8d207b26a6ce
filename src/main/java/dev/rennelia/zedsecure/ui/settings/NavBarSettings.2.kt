/*
 * Renders a preview of the navigation bar, keeping the selected tab in local Compose state that
 * each bar variant updates through its select callback. The flags and style pick the variant, so
 * only one bar is drawn at a time.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.ui.bento.BentoDock
import dev.rennelia.zedsecure.ui.glass.GlassSearchState
import dev.rennelia.zedsecure.ui.glass.GlassTabBar
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.navigation.ZedNavBar

// Preview of the navigation bar in the glass, bento dock or plain style,
// keeping the selected destination within the given tabs.
@Composable
private fun NavPreview(
    tabs: List<TopDestination>,
    style: NavBarStyle,
    bento: Boolean,
    glass: Boolean,
) {
    // Keying remember on tabs resets the selection to the first tab whenever the list changes; an
    // empty list throws here, because first() has no element.
    var current by remember(tabs) { mutableStateOf(tabs.first()) }
    // Ensures the bar is never handed a selected destination absent from its tabs.
    if (current !in tabs) current = tabs.first()

    // Outer padding sits outside the clip and acts as a margin, while the final 18dp padding lies
    // inside the rounded background; consuming navigation-bar insets keeps the inner bar from
    // adding system inset padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .consumeWindowInsets(WindowInsets.navigationBars)
            .padding(vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Glass is checked first and overrides everything, so with glass false, bento true and a
        // non-Dock style, ZedNavBar is drawn.
        when {
            // The remembered GlassSearchState keeps one instance across recompositions.
            glass -> GlassTabBar(
                tabs,
                current,
                { current = it },
                null,
                false,
                {},
                remember { GlassSearchState() },
                {},
            )
            // Bento alone is not enough; the style must also be Dock.
            bento && style == NavBarStyle.Dock -> BentoDock(
                tabs,
                current,
                { current = it },
                true,
            )
            else -> ZedNavBar(
                style = style,
                tabs = tabs,
                selected = current,
                onSelect = { current = it },
            )
        }
    }
}
