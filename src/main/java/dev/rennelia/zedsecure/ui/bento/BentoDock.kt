/*
 * Draws a floating bottom navigation bar that slides in and out, with one rounded button for each
 * top-level destination. BentoDock reads the theme colours, the user's label preference and the
 * haptics handle. For each tab it works out whether the tab is active and whether its text shows,
 * then passes that to DockItem with a click lambda. DockItem animates its own colours toward the
 * active or idle state and exposes the tab to accessibility and to the onboarding tour. Selection
 * is not stored here: the caller owns current and must update it from onSelect.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.BentoDockLabels
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.onboarding.TourTargets
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Floating dock tab height. */
val BentoDockHeight = 56.dp

/** Gap between the dock and the bottom edge / safe area (edge-to-edge clearance). */
val BentoDockMargin = 20.dp

@Composable
fun BentoDock(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = Bento.colors
    val labelMode = Bento.prefs.dockLabels
    val haptics = LocalHapticFeedback.current
    // navigationBarsPadding first lifts the box above the system bar, then BentoDockMargin adds a
    // fixed gap, so the dock rests 20.dp above the safe area rather than above the screen edge.
    Box(modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = BentoDockMargin), contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(spring(dampingRatio = 0.72f, stiffness = 400f)) { it * 2 } + fadeIn(),
            exit = slideOutVertically(spring(stiffness = 1500f)) { it * 2 } + fadeOut(),
        ) {
            // Shadow comes before clip so it is drawn outside the rounded shape instead of being
            // clipped away. All three shapes share the 30.dp radius so the shadow, fill and border
            // line up.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier
                    .shadow(
                        elevation = 10.dp,
                        shape = RoundedCornerShape(30.dp),
                        ambientColor = c.ink.copy(alpha = 0.18f),
                        spotColor = c.ink.copy(alpha = 0.18f),
                    )
                    .clip(RoundedCornerShape(30.dp))
                    .background(c.dock)
                    .border(1.dp, c.dockLine, RoundedCornerShape(30.dp))
                    .padding(4.dp),
            ) {
                tabs.forEach { dest ->
                    val active = dest == current
                    // In Active mode only the current tab shows text, so switching tabs animates
                    // one label out and another in.
                    val showLabel = when (labelMode) {
                        BentoDockLabels.Active -> active
                        BentoDockLabels.Always -> true
                        BentoDockLabels.Never -> false
                    }
                    // With every label shown the tabs can be wider than the window: each then takes at
                    // most an equal share and its label ellipsizes.
                    DockItem(dest, active, showLabel, if (labelMode == BentoDockLabels.Always) Modifier.weight(1f, fill = false) else Modifier) {
                        // Haptic feedback fires only when moving to a different tab. Tapping the
                        // current tab still calls onSelect, but without feedback.
                        if (!active) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onSelect(dest)
                    }
                }
            }
        }
    }
}

@Composable
private fun DockItem(dest: TopDestination, active: Boolean, showLabel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Bento.colors
    // The idle background is lime at zero alpha, so the animation fades only alpha and never
    // passes through another hue.
    val bg by animateColorAsState(if (active) c.lime else c.lime.copy(alpha = 0f), spring(stiffness = 1500f), label = "dock-bg")
    val fg by animateColorAsState(if (active) c.onLime else c.muted, spring(stiffness = 1500f), label = "dock-fg")
    // The resolved label serves both as the visible text and as the spoken description when the
    // text is hidden.
    val a11y = stringResource(dest.labelRes)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .tourTarget(TourTargets.nav(dest.name))
            .height(BentoDockHeight - 8.dp)
            .widthIn(min = 50.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(bg)
            .semantics {
                // Only override TalkBack's own description when the label is
                // hidden — otherwise the visible text is what it speaks anyway.
                if (!showLabel) contentDescription = a11y
                // Together with Role.Tab from clickable, this lets screen readers announce which
                // tab is current.
                selected = active
            }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = ripple(color = fg), role = Role.Tab, onClick = onClick)
            .padding(horizontal = if (showLabel) 16.dp else 13.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no description of its own because the Row's semantics already carry the
        // label.
        Icon(painterResource(dest.icon), null, Modifier.size(22.dp), tint = fg)
        AnimatedVisibility(
            visible = showLabel,
            enter = expandHorizontally(spring(dampingRatio = 0.8f, stiffness = 400f)) + fadeIn(),
            exit = shrinkHorizontally(spring(stiffness = 1500f)) + fadeOut(),
        ) {
            Row {
                // The spacer sits inside AnimatedVisibility so the 7.dp gap expands and collapses
                // with the text, leaving no stray gap on icon-only tabs.
                Spacer(Modifier.width(7.dp))
                Text(
                    text = a11y,
                    style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    color = fg,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
