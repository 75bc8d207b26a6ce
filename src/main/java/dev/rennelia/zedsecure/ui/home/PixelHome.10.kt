/*
 * Renders the home screen's hero card: a door that springs between two sizes, a status word that
 * animates on each connection-state change, and a line below it that depends on that state. The
 * door size comes from the enclosing box's constraints, so this must run inside a
 * BoxWithConstraints. One flag, open, drives both the door shrinking and the facts panel
 * expanding, so the two change together. Door taps, status taps and every info or refresh action
 * go straight to the caller's lambdas, and colors arrive as shared State values read during
 * composition.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.pixel_tap_cancel
import dev.rennelia.zedsecure.shared.resources.portal_hint
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import org.jetbrains.compose.resources.stringResource

/**
 * A single top-level spring with default parameters, so every door-size animation reuses the same
 * spec instance across recompositions.
 */
private val DoorSpring: SpringSpec<Dp> = spring()

/**
 * Hero card content: sizes the door to the available space and stacks the
 * door, the status word and the hint, progress or facts below it.
 */
@Composable
private fun BoxWithConstraintsScope.PixelHeroCardContent(
    live: Boolean,
    showConnectionInfo: Boolean,
    details: Boolean,
    state: ConnectionState,
    ui: ConnectionUiState,
    clock: State<Float>,
    animate: Boolean,
    celebrate: Int,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    compact: Boolean,
    rise: FiniteAnimationSpec<IntOffset>,
    searching: Boolean,
    cs: ColorScheme,
    onStatusTap: () -> Unit,
    ink: State<Color>,
    sub: State<Color>,
    info: NetworkInfo,
    onOpenInfo: (NetworkInfo) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshAll: () -> Unit,
) {
    // The details view sets a different door size as a spec target — the door
    // springs smaller when it opens and grows back when it closes.
    val open = live && showConnectionInfo && details
    // The door size without details is the smaller of 52% of the width and 46% of the height,
    // clamped to 116–208dp. For example, a 360×500dp box gives min(187.2, 230) = 187.2dp.
    val compactDoor = minOf(maxWidth * 0.52f, maxHeight * 0.46f).coerceIn(116.dp, 208.dp)
    // The door size with details open uses the same box to give min(93.6, 85) = 85dp, inside the
    // 64–100dp clamp.
    val detailDoor = minOf(maxWidth * 0.26f, maxHeight * 0.17f).coerceIn(64.dp, 100.dp)
    // The target is recomputed from maxWidth and maxHeight on every composition, so resizing the
    // box also animates the door to its new size through the same spring.
    val door by animateDpAsState(
        targetValue = if (open) detailDoor else compactDoor,
        animationSpec = DoorSpring,
        label = "pixel-door-size",
    )
    // heightIn comes after the scroll modifier, so the minimum height applies to the scrolled
    // content rather than to the viewport.
    Column(
        // minHeight keeps the content centered in tall boxes; the scroll keeps
        // the copy below the door reachable in short ones.
        modifier = Modifier
            .fillMaxWidth()
            .appVerticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The door gets the animated size, so it recomposes on each spring frame while the size is
        // changing.
        PixelDoor(
            state = state,
            elapsed = ui.elapsedSeconds,
            doorSize = door,
            clock = clock,
            animate = animate,
            celebrate = celebrate,
            onTap = onTap,
            onLongPress = onLongPress,
        )

        // The gap tightens to 10dp in compact layouts or with details open, and is 16dp otherwise.
        Spacer(Modifier.height(if (compact || open) 10.dp else 16.dp))
        // Keyed on state, so the word animates only when the state changes. Entering Active slides
        // the new word up and any other state slides it down, each starting half the full slide
        // distance away. The old word fades out in 120ms, faster than the 200ms fade-in.
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                val down = targetState == ConnectionState.Active
                (slideIntoContainer(
                    towards = if (down) AnimatedContentTransitionScope.SlideDirection.Up
                    else AnimatedContentTransitionScope.SlideDirection.Down,
                    animationSpec = rise,
                    initialOffset = { it / 2 },
                ) + fadeIn(tween(200))) togetherWith fadeOut(tween(120))
            },
            label = "pixel-state",
        ) { s ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the Idle word in a compact layout drops to headlineSmall. The ink color is
                // read here, inside the animated content.
                Text(
                    text = stateWord(s),
                    modifier = Modifier.clickable(onClick = onStatusTap),
                    style = if (compact && s == ConnectionState.Idle) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium,
                    color = ink.value,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Below the status word: the Idle hint, progress while searching or
        // disconnecting, or the live connection facts.
        if (state == ConnectionState.Idle) {
            // The Idle hint shows whatever live and showConnectionInfo are.
            Text(stringResource(Res.string.portal_hint), color = sub.value, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        } else {
            when {
                // Progress wins over the live facts: while searching or disconnecting, the wavy
                // bar shows even if live is true.
                searching || state == ConnectionState.Disconnecting -> {
                    LinearWavyProgressIndicator(
                        modifier = Modifier.width(156.dp),
                        color = cs.primary,
                        trackColor = cs.primary.copy(alpha = 0.18f),
                    )
                    // Only searching adds the cancel prompt, so disconnecting shows the bar on its
                    // own.
                    if (searching) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(Res.string.pixel_tap_cancel),
                            color = sub.value,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // If the connection is neither in progress nor live, nothing is drawn below the
                // word.
                !live -> Unit

                // When live with info allowed, the panel expands or collapses on open, the same
                // flag that sizes the door. Its open and close callbacks change details upstream,
                // which then moves both the door and the panel.
                showConnectionInfo -> AnimatedContent(
                    targetState = open,
                    transitionSpec = {
                        (fadeIn() + expandVertically()) togetherWith
                            (fadeOut() + shrinkVertically())
                    },
                    contentAlignment = Alignment.TopCenter,
                    label = "pixel-facts",
                ) { detailsShown ->
                    FactsPanel(
                        net = info,
                        expanded = detailsShown,
                        onOpen = onOpenInfo,
                        onClose = onCloseInfo,
                        onRefreshPing = onRefreshPing,
                        onRefreshPlace = onRefreshPlace,
                        onRefreshAll = onRefreshAll,
                    )
                }

                else -> Unit
            }
        }
    }
}
