/*
 * Composables and a transition for a glass-style tab bar. TabPill reads the theme colors, density,
 * layout direction and haptics, and remembers the press state. It works out which tab is selected
 * and passes all of this to TabPillContent inside a full-height BoxWithConstraints. TabCell draws
 * one destination, and the transform function animates content swaps.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import org.jetbrains.compose.resources.stringResource

/** The selectable tabs laid out over [backdrop]; nothing is drawn when [tabs] is empty. */
@Composable
private fun TabPill(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    backdrop: Backdrop,
    tilt: androidx.compose.runtime.State<Float>,
    modifier: Modifier,
) {
    // Returning here, before any remember call, means an empty list creates no exported backdrop
    // and no press state.
    if (tabs.isEmpty()) return

    val colors = Glass.colors
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val hapticFeedback = LocalHapticFeedback.current

    // This layer backdrop is made here and passed on separately from the incoming backdrop.
    val exported = rememberLayerBackdrop()
    // Wrapping onSelect in updated state lets code that captured the state object once still call
    // the newest lambda after recomposition.
    val currentOnSelectState = rememberUpdatedState(onSelect)
    // The press flag and press x position survive recomposition. They are passed on as state
    // objects so TabPillContent can both read and write them.
    var isPressed = remember { mutableStateOf(false) }
    var pressX = remember { mutableFloatStateOf(0f) }
    // Falls back to the first tab when current is not among the tabs.
    val currentTabIndex = tabs.indexOf(current).coerceAtLeast(0)
    // The BoxWithConstraints scope is passed on as the last argument, so the content can read the
    // measured size it was given.
    BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
        TabPillContent(
            tabs, density, currentTabIndex, backdrop, colors, tilt, exported, rtl, currentOnSelectState, hapticFeedback,
            isPressed, pressX, current, onSelect, this
        )
    }
}

/** One tab cell: the destination's icon above its single-line label, both in [color]. */
@Composable
private fun RowScope.TabCell(
    dest: TopDestination,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // weight(1f) shares the row width equally among cells, so with four tabs each cell gets a
    // quarter.
    Column(
        modifier = modifier.weight(1f).fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val icon = glassTabIcon(dest)
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(25.dp),
            tint = color,
        )

        val tabLabel = stringResource(dest.labelRes)
        val safeStyle: TextStyle = GlassType.tabLabel()

        Text(
            text = tabLabel,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = safeStyle,
        )
    }
}

// Fade combined with a slight scale whenever the animated content changes.
private fun glassTabBarContentTransform(scope: AnimatedContentTransitionScope<*>): ContentTransform =
    (fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.9f)).togetherWith(
        fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.9f)
    )
