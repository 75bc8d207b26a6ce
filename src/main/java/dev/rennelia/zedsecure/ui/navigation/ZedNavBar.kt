/*
 * The Material bottom bar for the navigation-bar styles: a full-width bar, a floating pill, an
 * expressive pill whose selected tab widens to show its label, a compact icon dock, a bar with an
 * underline under the selected tab, and a minimal row of icons. Selection is not stored here: the
 * caller owns the selected tab and updates it from onSelect.
 */
package dev.rennelia.zedsecure.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.ui.onboarding.TourTargets
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** The bottom navigation bar in the chosen [style] over [tabs]. */
@Composable
fun ZedNavBar(
    style: NavBarStyle,
    tabs: List<TopDestination>,
    selected: TopDestination,
    onSelect: (TopDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    when (style) {
        // The full bar uses Material's NavigationBar and NavigationBarItem, which draw the
        // selection indicator and handle the system inset themselves. Each icon gets a null
        // description because the label under it already names the tab.
        NavBarStyle.FullBar -> NavigationBar(modifier) {
            tabs.forEach { tab ->
                NavigationBarItem(
                    modifier = Modifier.tourTarget(TourTargets.nav(tab.name)),
                    selected = tab == selected,
                    onClick = { onSelect(tab) },
                    icon = { Icon(painterResource(tab.icon), null) },
                    label = { Text(stringResource(tab.labelRes), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                )
            }
        }
        NavBarStyle.Underline -> Surface(modifier.fillMaxWidth(), color = cs.surfaceContainer) {
            // The system-bar padding comes before the height, so 64dp is the tab area above the
            // inset rather than the total. selectableGroup lets accessibility services treat the
            // tabs as one set of choices.
            Row(Modifier.navigationBarsPadding().height(64.dp).selectableGroup()) {
                tabs.forEach { tab ->
                    val on = tab == selected
                    // The colour of the icon and label fades between primary and onSurfaceVariant
                    // whenever this tab becomes or stops being the selected one.
                    val ink by animateColorAsState(if (on) cs.primary else cs.onSurfaceVariant, label = "underline-ink")
                    // weight(1f) gives every tab an equal share of the width. The tour finds each
                    // tab through the key TourTargets.nav(tab.name), and the whole column is one
                    // tap target with the Tab role.
                    Column(
                        Modifier
                            .weight(1f)
                            .height(64.dp)
                            .tourTarget(TourTargets.nav(tab.name))
                            .selectable(on, role = Role.Tab) { onSelect(tab) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(painterResource(tab.icon), null, Modifier.size(22.dp), tint = ink)
                        Text(stringResource(tab.labelRes), color = ink, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        Spacer(Modifier.height(4.dp))
                        // The underline is laid out for every tab, in the bar's own
                        // surfaceContainer colour when not selected. This keeps the column height
                        // the same for all tabs, so nothing shifts when the selection moves.
                        Box(
                            Modifier
                                .width(24.dp)
                                .height(3.dp)
                                .clip(CircleShape)
                                .background(if (on) cs.primary else cs.surfaceContainer),
                        )
                    }
                }
            }
        }
        // The minimal style has no surface behind it. SpaceEvenly spreads the icons across the
        // width instead of giving them equal weights.
        NavBarStyle.Minimal -> Row(
            modifier.fillMaxWidth().navigationBarsPadding().height(56.dp).selectableGroup(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With showLabel false, IconTab uses the label as the icon's content description, so
            // the tab still has a name for screen readers.
            tabs.forEach { tab -> IconTab(tab, tab == selected, onSelect, showLabel = false) }
        }
        // The compact dock uses the same icon-only tabs inside a floating bar with rounded
        // corners, 56dp high.
        NavBarStyle.CompactDock -> FloatingBar(modifier, RoundedCornerShape(22.dp), 56.dp) {
            tabs.forEach { tab -> IconTab(tab, tab == selected, onSelect, showLabel = false) }
        }
        // Only the selected tab shows its label, so the pill's width changes when the selection
        // moves, and IconTab animates that change.
        NavBarStyle.ExpressivePill -> FloatingBar(modifier, CircleShape, 64.dp) {
            tabs.forEach { tab -> IconTab(tab, tab == selected, onSelect, showLabel = tab == selected) }
        }
        // The floating pill also stands in for the design families' own bars (Dock, Glass, Bento)
        // wherever those do not apply.
        NavBarStyle.FloatingPill, NavBarStyle.Dock, NavBarStyle.Glass, NavBarStyle.Bento -> FloatingBar(modifier, CircleShape, 68.dp) {
            // The tabs carry weights and FloatingBar's Row has a bounded maximum width, so the
            // weighted tabs take up that whole width. For example, four tabs each get a quarter of
            // the space left after the 20dp side margins, the 8dp inner padding and three 4dp
            // gaps.
            tabs.forEach { tab -> LabelTab(tab, tab == selected, onSelect, Modifier.weight(1f)) }
        }
    }
}

/** A bar that floats above the bottom edge with rounded ends. */
@Composable
private fun FloatingBar(
    modifier: Modifier,
    shape: androidx.compose.ui.graphics.Shape,
    height: androidx.compose.ui.unit.Dp,
    content: @Composable RowScope.() -> Unit,
) {
    // The outer Box fills the width and centres the Surface. navigationBarsPadding plus 12dp of
    // vertical padding lifts the bar clear of the system bar, so it seems to float.
    Box(modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Surface(shape = shape, color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 6.dp, tonalElevation = 3.dp) {
            // content is passed straight in as the Row's RowScope lambda, which lets callers use
            // weight on their tabs. The fixed height gives every tab the same vertical centre.
            Row(
                Modifier.height(height).padding(horizontal = 8.dp).selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/** An icon tab; its label slides in beside the icon when [showLabel]. */
@Composable
private fun IconTab(tab: TopDestination, on: Boolean, onSelect: (TopDestination) -> Unit, showLabel: Boolean) {
    val cs = MaterialTheme.colorScheme
    val label = stringResource(tab.labelRes)
    // The background fades to a transparent copy of secondaryContainer rather than to
    // Color.Transparent. This way the colour animation changes only alpha and does not pass
    // through a dark tint on its way out.
    val back by animateColorAsState(if (on) cs.secondaryContainer else cs.secondaryContainer.copy(alpha = 0f), label = "tab-back")
    val ink by animateColorAsState(if (on) cs.onSecondaryContainer else cs.onSurfaceVariant, label = "tab-ink")
    // The order of modifiers matters here. Clipping before background and selectable keeps both
    // the fill and the ripple inside the circle, and padding comes last so the touch area includes
    // the 12dp sides.
    Row(
        Modifier
            .tourTarget(TourTargets.nav(tab.name))
            .height(44.dp)
            .clip(CircleShape)
            .background(back)
            .selectable(on, role = Role.Tab) { onSelect(tab) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon names the tab only while the label is hidden, so screen readers never read the
        // name twice.
        Icon(painterResource(tab.icon), if (showLabel) null else label, Modifier.size(22.dp), tint = ink)
        // expandHorizontally and shrinkHorizontally animate the Row's width along with the fade.
        // Neighbouring tabs then slide instead of jumping when the label appears or goes.
        AnimatedVisibility(showLabel, enter = fadeIn() + expandHorizontally(), exit = fadeOut() + shrinkHorizontally()) {
            Text(label, Modifier.padding(start = 8.dp), color = ink, style = MaterialTheme.typography.labelLarge, maxLines = 1)
        }
    }
}

/** An icon over its label, the selected one on a tinted pill. */
@Composable
private fun LabelTab(tab: TopDestination, on: Boolean, onSelect: (TopDestination) -> Unit, modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    // This uses the same approach as IconTab: the pill fades in and out through the alpha of
    // secondaryContainer alone.
    val back by animateColorAsState(if (on) cs.secondaryContainer else cs.secondaryContainer.copy(alpha = 0f), label = "pill-back")
    val ink by animateColorAsState(if (on) cs.onSecondaryContainer else cs.onSurfaceVariant, label = "pill-ink")
    // A 28dp corner radius on a 56dp-high column makes the ends of the pill fully round.
    Column(
        modifier
            .tourTarget(TourTargets.nav(tab.name))
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(back)
            .selectable(on, role = Role.Tab) { onSelect(tab) },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(painterResource(tab.icon), null, Modifier.size(22.dp), tint = ink)
        // The label is cut to one line with an ellipsis because each tab's equal weighted share
        // can be narrower than a long label.
        Text(stringResource(tab.labelRes), color = ink, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
