/*
 * Builds the settings page for the floating navigation bar and a one-line summary of its tabs.
 * Both read the stored tab string through NavTabs.parse, with the tab set that availableNavTabs
 * allows for the platform's per-app proxy support. The page shows a preview bar, a swipe toggle, a
 * style choice (with the dock rows for Bento and the shrink row for Glass) and a tab editor. Every
 * change goes through onUpdate as a function from the old AppSettings to the new one. The editor
 * writes tabs back as their names joined by commas, the same string that parse reads. Below are
 * the preview, tab list, add chip, style rows and writers.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwipeLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.BentoDockLabels
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_dock_autohide
import dev.rennelia.zedsecure.shared.resources.bento_dock_autohide_sum
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_active
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_always
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_never
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_title
import dev.rennelia.zedsecure.shared.resources.bento_move_earlier
import dev.rennelia.zedsecure.shared.resources.bento_move_later
import dev.rennelia.zedsecure.shared.resources.glass_shrink
import dev.rennelia.zedsecure.shared.resources.ic_add
import dev.rennelia.zedsecure.shared.resources.ic_drag_handle
import dev.rennelia.zedsecure.shared.resources.ic_remove
import dev.rennelia.zedsecure.shared.resources.nav_footnote
import dev.rennelia.zedsecure.shared.resources.nav_style_compact
import dev.rennelia.zedsecure.shared.resources.nav_style_dock
import dev.rennelia.zedsecure.shared.resources.nav_style_expressive
import dev.rennelia.zedsecure.shared.resources.nav_style_floating
import dev.rennelia.zedsecure.shared.resources.nav_style_full
import dev.rennelia.zedsecure.shared.resources.nav_style_minimal
import dev.rennelia.zedsecure.shared.resources.nav_style_title
import dev.rennelia.zedsecure.shared.resources.nav_style_underline
import dev.rennelia.zedsecure.shared.resources.navbar_add
import dev.rennelia.zedsecure.shared.resources.navbar_count
import dev.rennelia.zedsecure.shared.resources.navbar_fixed
import dev.rennelia.zedsecure.shared.resources.navbar_page_sub
import dev.rennelia.zedsecure.shared.resources.navbar_remove
import dev.rennelia.zedsecure.shared.resources.navbar_style
import dev.rennelia.zedsecure.shared.resources.section_style
import dev.rennelia.zedsecure.shared.resources.section_tabs
import dev.rennelia.zedsecure.shared.resources.sw
import dev.rennelia.zedsecure.shared.resources.swipe_switch_sub
import dev.rennelia.zedsecure.shared.resources.swipe_switch_title
import dev.rennelia.zedsecure.ui.bento.BentoDock
import dev.rennelia.zedsecure.ui.glass.GlassSearchState
import dev.rennelia.zedsecure.ui.glass.GlassTabBar
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.navigation.ZedNavBar
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The tabs a profile can place: every known tab, except Apps when the platform can't
 * proxy per app.
 */
fun availableNavTabs(perApp: Boolean): Set<NavTab> =
    NavTab.entries.filter { it != NavTab.Apps || perApp }.toSet()

/** Joins the labels of the configured tabs, separated by " · ". */
@Composable
fun navTabsSummary(settings: AppSettings): String {
    val perApp = LocalPlatform.current.supportsPerAppProxy
    // Parse gets the same allowed set the settings page uses, so this summary and the editor read
    // the stored string the same way.
    val labels = NavTabs.parse(settings.navTabs, availableNavTabs(perApp))
        .map { stringResource(TopDestination.of(it).labelRes) }
    // An empty tab list gives an empty string. Two tabs give their two labels with one " · "
    // between them.
    return labels.joinToString(" · ")
}

/**
 * Pick the floating navigation bar's layout, and reorder / pick which [NavTab]s it shows.
 */
@Composable
fun NavBarSettingsPage(
    settings: AppSettings,
    contentPadding: PaddingValues,
    modifier: Modifier,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) {
    val bento = settings.appDesign == AppDesign.Bento
    // The preview and the shrink row use this flag. The style choice depends on bento alone.
    val glass = settings.appDesign == AppDesign.Glass
    val perApp = LocalPlatform.current.supportsPerAppProxy
    // The set is rebuilt only when the platform's per-app support changes.
    val available = remember(perApp) { availableNavTabs(perApp) }
    val navTabs = settings.navTabs
    // The parse reruns when the stored string or the allowed set changes. Otherwise the parsed
    // list is reused across recompositions.
    val tabs = remember(navTabs, available) { NavTabs.parse(settings.navTabs, available) }
    // Bento reads its own nested style. Glass and every other design read the shared navBarStyle.
    val style = if (bento) settings.bento.navStyle else settings.navBarStyle

    SettingsPageScaffold(
        title = stringResource(Res.string.nav_style_title),
        subtitle = stringResource(Res.string.navbar_page_sub),
        contentPadding = contentPadding,
        modifier = modifier,
        art = SettingsArts.mode,
    ) {
        // This bar is a live preview. Its first tab is marked current, or none when the list is
        // empty, and taps do nothing.
        NavPreview(remember(tabs) { tabs.map { TopDestination.of(it) } }, style, bento, glass)
        // The Bento design keeps its own nav style; every other design shares one.
        SettingsGroup(title = stringResource(Res.string.section_style)) {
            // Horizontal swipe between tabs is the same on every navigation-bar style.
            SettingsSwitchRow(
                title = stringResource(Res.string.swipe_switch_title),
                subtitle = stringResource(Res.string.swipe_switch_sub),
                checked = settings.swipeNavigation,
                onCheckedChange = { on: Boolean -> onUpdate { it.copy(swipeNavigation = on) } },
            )
            // The handler writes to the same field that style was read from, so the highlighted
            // option always matches the stored one.
            NavBarStyleRow(style, onUpdate, bento, settings)
            // The liquid glass tab bar can shrink while the page scrolls.
            if (glass) ShrinkTabBarRow(settings, onUpdate)
        }

        SettingsGroup(
            title = stringResource(Res.string.section_tabs),
            footnote = stringResource(Res.string.nav_footnote),
        ) {
            // The editor hands back the full new list, which is stored in its NavTabs.encode form.
            NavTabsEditor(tabs = tabs, onUpdate = onUpdate, available = available)
        }
    }
}

/*
 * Renders a preview of the navigation bar, keeping the selected tab in local Compose state that
 * each bar variant updates through its select callback. The flags and style pick the variant, so
 * only one bar is drawn at a time.
 */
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

/*
 * Shows the selected navigation tabs as a vertical list that the user can reorder by dragging a
 * handle or through accessibility actions, and from which removable tabs can be deleted. The
 * composable keeps a local copy of the order and changes it live during a drag, moving the row by
 * one slot each time the drag travels more than half a row height. It hands the finished list to
 * onReorder when the drag ends or is cancelled. Accessibility moves skip the drag state and report
 * each one-slot move at once. Removal only calls onRemove, and the new upstream list replaces the
 * local order through the LaunchedEffect once no drag is active.
 */
/**
 * Drag-to-reorder list of the selected tabs.
 *
 * The dragged row is lifted with a small scale animation; removable tabs
 * get a remove button.
 */
@Composable
private fun TabList(
    tabs: List<NavTab>,
    onReorder: (List<NavTab>) -> Unit,
    onRemove: (NavTab) -> Unit,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val rowHeight = 64.dp
    // Turns the fixed 64.dp row height into pixels so drag distance can be converted into a slot
    // count; rows must keep exactly this height or the shift math drifts from what is on screen.
    val rowHeightPx = with(density) { rowHeight.toPx() }

    // Local, live order while dragging; the committed list is pushed up on release.
    var order by remember { mutableStateOf(tabs) }
    // Holds the tab whose handle is being dragged, or null when idle; it picks which row is
    // lifted, translated and raised in z-order, and it blocks the upstream sync.
    var dragging by remember { mutableStateOf<NavTab?>(null) }
    // Raw drag accumulation in px.
    var dragOffset by remember { mutableFloatStateOf(0f) }

    // Keep local order in sync when the upstream list changes (e.g. a remove).
    LaunchedEffect(tabs) {
        // While a drag is active the upstream list is ignored so it cannot overwrite the order
        // being built; a change skipped here is not reapplied later, because the effect only
        // reruns when tabs changes again.
        if (dragging == null) order = tabs
    }

    // The semantics action closures may run after the recomposition that built them, so they read
    // the latest order through this state instead of a captured list.
    val currentList by rememberUpdatedState(order)
    val moveEarlier = stringResource(Res.string.bento_move_earlier)
    val moveLater = stringResource(Res.string.bento_move_later)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows come from the local order rather than tabs, so a drag rearranges the screen before
        // anything is committed.
        order.forEachIndexed { index, tab ->
            key(tab) {
                // The enclosing key(tab) keeps each row's remembered animation and pointerInput
                // attached to its tab when rows move, so the active drag gesture survives its own
                // reorder.
                val destination = TopDestination.of(tab)
                val isDragging = dragging == tab
                // The lifted row springs to 1.03 scale, for example a 300px-wide row grows to
                // about 309px; a damping ratio of 0.6 lets it overshoot slightly before settling.
                val elevation by animateFloatAsState(
                    targetValue = if (isDragging) 1.03f else 1f,
                    animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
                    label = "tab-lift",
                )
                Row(
                    modifier =
                        Modifier
                            .zIndex(if (isDragging) 1f else 0f)
                            .graphicsLayer {
                                // Only the dragged row is offset, and only by the drag left over
                                // after whole slots have been folded into the order, so it stays
                                // under the finger while the other rows snap to their new places.
                                translationY = if (isDragging) dragOffset else 0f
                                scaleX = elevation
                                scaleY = elevation
                            }
                            .fillMaxWidth()
                            .height(rowHeight)
                            .padding(horizontal = 8.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (isDragging) {
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else {
                                    // Idle rows use a fully transparent color, so only the dragged
                                    // row shows a background.
                                    MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0f)
                                },
                            ).semantics {
                                // Accessibility actions that move the tab one slot up or down.
                                val move = { delta: Int ->
                                    val list = currentList
                                    val from = list.indexOf(tab)
                                    val to = from + delta
                                    if (from >= 0 && to in list.indices) {
                                        // add(to, removeAt(from)) moves a single element: moving C
                                        // earlier in [A, B, C] gives from 2 and to 1, which
                                        // removes C and inserts it at 1, giving [A, C, B].
                                        val next = list.toMutableList().apply { add(to, removeAt(from)) }
                                        order = next
                                        // Unlike a drag, each accessibility move is committed
                                        // upstream at once; returning true reports success, while
                                        // an out-of-range move returns false and changes nothing.
                                        onReorder(next)
                                        true
                                    } else {
                                        false
                                    }
                                }
                                customActions =
                                    buildList {
                                        // The offered actions depend on the rendered index, so the
                                        // first row has no move-earlier and the last has no
                                        // move-later; move still rechecks the bounds against
                                        // currentList.
                                        if (index > 0) add(CustomAccessibilityAction(moveEarlier) { move(-1) })
                                        if (index < currentList.lastIndex) {
                                            add(CustomAccessibilityAction(moveLater) { move(1) })
                                        }
                                    }
                            }.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Drag handle.
                    Icon(
                        painter = painterResource(Res.drawable.ic_drag_handle),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(40.dp)
                                .pointerInput(tab) {
                                    // Keyed on tab, so the gesture detector restarts only if the
                                    // row's tab changes and not on every reorder; the handlers
                                    // read order and dragOffset as state, so they always see
                                    // current values.
                                    detectDragGestures(
                                        onDragStart = {
                                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                            dragging = tab
                                            dragOffset = 0f
                                        },
                                        onDragEnd = {
                                            dragging = null
                                            dragOffset = 0f
                                            onReorder(order)
                                        },
                                        onDragCancel = {
                                            dragging = null
                                            dragOffset = 0f
                                            onReorder(order)
                                        },
                                        onDrag = { change, drag ->
                                            change.consume()
                                            dragOffset += drag.y
                                            val current = order
                                            val from = current.indexOf(tab)
                                            val shift = (dragOffset / rowHeightPx).roundToInt()
                                            if (from < 0 || shift == 0) return@detectDragGestures
                                            val to = (from + shift).coerceIn(0, current.lastIndex)
                                            if (to != from) {
                                                // A slot change needs a drag of more than half a
                                                // row, since the shift is rounded: with 128px rows,
                                                // a 70px downward drag gives shift 1 and moves the
                                                // row down one slot; the target is clamped to the
                                                // list, so dragging past either end moves it no
                                                // further.
                                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                val next = current.toMutableList().apply { add(to, removeAt(from)) }
                                                order = next
                                                // Subtracts the distance of the slots just moved so
                                                // the offset is measured from the new slot:
                                                // continuing the example, 70 − 128 = −58px, which
                                                // keeps the row drawn under the finger.
                                                dragOffset -= (to - from) * rowHeightPx
                                            }
                                        },
                                    )
                                }.padding(8.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    // Icon tile.
                    Box(
                        modifier =
                            Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(destination.icon),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }

                    // weight(1f) gives the label column the space left after the fixed 40dp tiles,
                    // which pushes the remove button to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(destination.labelRes), style = MaterialTheme.typography.bodyLargeEmphasized)
                        // NavTabs.canRemove controls both this fixed caption and the remove button
                        // below, so each tab shows exactly one of them.
                        if (!NavTabs.canRemove(tab)) {
                            Text(
                                stringResource(Res.string.navbar_fixed),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    // Remove button.
                    if (NavTabs.canRemove(tab)) {
                        // The remove label includes the tab's own label and serves as both the
                        // click label and the icon's content description, so screen readers name
                        // the tab being removed.
                        val removeAction = stringResource(Res.string.navbar_remove, stringResource(destination.labelRes))
                        Box(
                            modifier =
                                Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(MaterialTheme.colorScheme.errorContainer)
                                    .clickable(
                                        role = Role.Button,
                                        onClickLabel = removeAction,
                                        onClick = { onRemove(tab) },
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_remove),
                                contentDescription = removeAction,
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onErrorContainer,
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds pieces of the nav bar settings screen: an add chip for a destination, a reorder helper
 * for the tab list, and writers that save tabs or bar style. Writers never change settings
 * directly. They pass the update callback a function that copies the current AppSettings, so the
 * callback's owner decides when and to what value the change applies.
 */
@Composable
private fun AddChip(
    destination: TopDestination,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val labelText = stringResource(destination.labelRes)
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 14.dp, vertical = 10.dp)
                .graphicsLayer {
                    // Dim the chip while adding is not possible.
                    alpha = if (enabled) 1f else 0.38f
                },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have no content description because the label text beside them names the
        // destination.
        Icon(
            painter = painterResource(Res.drawable.ic_add),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(18.dp),
        )
        Icon(
            painter = painterResource(destination.icon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(2.dp))
        Text(labelText, style = MaterialTheme.typography.labelLarge)
    }
}

/** Moves [tab] by [by] slots, clamped to the list bounds. */
private fun List<NavTab>.moved(
    tab: NavTab,
    by: Int,
): List<NavTab> {
    val i = indexOf(tab)
    // Moving by more slots than exist stops at an end: for [A, B, C], moving C by 5 gives j = 2,
    // which equals i, so nothing changes.
    val j = (i + by).coerceIn(0, lastIndex)
    // A tab that is not in the list gives i = -1, and the original list is returned unchanged.
    if (i < 0 || j == i) return this
    // j is an index into the final list, so removing first and then inserting works in both
    // directions: moving A by 1 in [A, B, C] gives [B, A, C].
    return toMutableList().also {
        val t = it.removeAt(i)
        it.add(j, t)
    }
}

/**
 * Tabs are stored in their NavTabs.encode form in navTabs, not as a list.
 */
private fun (((AppSettings) -> AppSettings) -> Unit).saveTabs(tabs: List<NavTab>) =
    invoke { s -> s.copy(navTabs = NavTabs.encode(tabs)) }

// The bento nav keeps its own style inside its prefs.
private fun (((AppSettings) -> AppSettings) -> Unit).saveStyle(
    bento: Boolean,
    style: NavBarStyle,
) = invoke { s ->
    if (bento) s.copy(bento = s.bento.copy(navStyle = style)) else s.copy(navBarStyle = style)
}

private fun removeTab(
    tabs: List<NavTab>,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    tab: NavTab,
) {
    // Only the first matching tab is removed. If the tab is absent, the unchanged list is still
    // saved.
    onUpdate.saveTabs(tabs - tab)
}

/*
 * Shows the navigation-bar settings rows and turns each user choice into an AppSettings update.
 * Rows never change state themselves: they pass onUpdate a transform that copies the current
 * AppSettings and replaces one field, copying the nested glass or bento object when the field
 * lives there. The caller applies that transform to the latest settings. The style row can add the
 * dock-specific rows, which read their current values from settings.
 */
/**
 * The caller passes style apart from settings, and that argument alone decides the selection and
 * whether the dock rows appear.
 */
@Composable
private fun NavBarStyleRow(
    style: NavBarStyle,
    onUpdate: (transform: (AppSettings) -> AppSettings) -> Unit,
    bento: Boolean,
    settings: AppSettings,
) {
    // List order is display order, so with bento on Dock comes first among seven options, and with
    // bento off there are six, starting with FloatingPill.
    val styles = buildList {
        // The dock style is only offered with the Bento layout.
        if (bento) add(NavBarStyle.Dock to stringResource(Res.string.nav_style_dock))
        add(NavBarStyle.FloatingPill to stringResource(Res.string.nav_style_floating))
        add(NavBarStyle.CompactDock to stringResource(Res.string.nav_style_compact))
        add(NavBarStyle.ExpressivePill to stringResource(Res.string.nav_style_expressive))
        add(NavBarStyle.FullBar to stringResource(Res.string.nav_style_full))
        add(NavBarStyle.Underline to stringResource(Res.string.nav_style_underline))
        add(NavBarStyle.Minimal to stringResource(Res.string.nav_style_minimal))
    }
    // Picking an option saves it where the design keeps its style (Bento's own, or navBarStyle),
    // so choosing Minimal leaves every other setting as it was.
    SettingsListRow(
        title = stringResource(Res.string.navbar_style),
        options = styles,
        selected = style,
        onSelect = saveStyleCallback(onUpdate, bento),
    )

    // Both conditions must hold, and hiding these rows leaves the stored dock labels and auto-hide
    // values unchanged.
    if (bento && style == NavBarStyle.Dock) {
        // The trailing lambda gets the picked BentoDockLabels value and routes it through the
        // shared helper.
        SettingsChoiceRow(
            stringResource(Res.string.bento_dock_labels_title),
            null,
            listOf(
                BentoDockLabels.Active to stringResource(Res.string.bento_dock_labels_active),
                BentoDockLabels.Always to stringResource(Res.string.bento_dock_labels_always),
                BentoDockLabels.Never to stringResource(Res.string.bento_dock_labels_never),
            ),
            settings.bento.dockLabels,
        ) { updateBentoDockLabels(onUpdate, it) }
        SettingsSwitchRow(
            stringResource(Res.string.bento_dock_autohide),
            stringResource(Res.string.bento_dock_autohide_sum),
            settings.bento.dockAutoHide,
        ) { updateBentoDockAutoHide(onUpdate, it) }
    }
}

// Shrink-on-scroll toggle for the liquid glass tab bar.

private fun updateShrinkTabBar(onUpdate: ((AppSettings) -> AppSettings) -> Unit, value: Boolean) =
    onUpdate { it.copy(glass = it.glass.copy(shrinkTabBar = value)) }

/**
 * The switch reflects glass.shrinkTabBar and writes back through updateShrinkTabBar.
 */
@Composable
private fun ShrinkTabBarRow(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    SettingsSwitchRow(
        title = stringResource(Res.string.glass_shrink),
        checked = settings.glass.shrinkTabBar,
    ) { updateShrinkTabBar(onUpdate, it) }
}

// Bento dock label visibility: active / always / never.

private fun updateBentoDockLabels(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    value: BentoDockLabels,
) = onUpdate { it.copy(bento = it.bento.copy(dockLabels = value)) }

/**
 * Copying bento first keeps dockLabels and any other bento fields while only dockAutoHide changes.
 */
private fun updateBentoDockAutoHide(onUpdate: ((AppSettings) -> AppSettings) -> Unit, value: Boolean) =
    onUpdate { it.copy(bento = it.bento.copy(dockAutoHide = value)) }

/*
 * Renders a settings page for editing the navigation bar's tabs. It shows the current tabs with
 * reorder and remove actions, a count line, and chips for adding tabs that are available but not
 * yet shown. Every edit goes through saveTabs, which passes onUpdate a function that swaps the
 * settings' navbar for a new Navbar built from the next list. The caller owns the state and
 * supplies the updated tabs on the next recomposition; the tabs list itself is never mutated here.
 */
@Composable

private fun NavTabsEditor(

    tabs: List<NavTab>,

    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    available: Set<NavTab>,
) {
    /** Persists a reordered/updated tab list into settings. */
    fun saveTabs(next: List<NavTab>): Unit =
        onUpdate.saveTabs(next)

    // The list segment always appears, even when tabs is empty; the add segment below depends on
    // what is addable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsSegment {
            // Reordering saves the list exactly as TabList hands it back, with no checks of its
            // own.
            TabList(
                tabs = tabs,
                onReorder = ::saveTabs,
                // TabList offers removal only for tabs NavTabs.canRemove allows.
                onRemove = { tab -> removeTab(tabs, onUpdate, tab) },
            )
            // The count reads tabs.size, so it only changes once the caller feeds back the saved
            // list.
            Text(
                text = stringResource(Res.string.navbar_count, tabs.size, 5),
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        /** Tabs that can still be added, in entry order. */
        val addable = NavTab.entries.filter { it in available && it !in tabs }

        // When every available tab is already shown, the whole add segment is left out rather than
        // shown empty.
        if (addable.isNotEmpty()) {
            SettingsSegment {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(Res.string.navbar_add),
                        style = MaterialTheme.typography.bodyLargeEmphasized,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // This is computed once for the row, so all chips are enabled or disabled
                        // together.
                        val room = NavTabs.canAdd(tabs)
                        for (tab in addable) {
                            val destination = TopDestination.of(tab)
                            // Keyed on tabs, onUpdate and tab so the handler is rebuilt after each
                            // save; otherwise it would insert into a stale list.
                            val onClick = remember(tabs, onUpdate, tab) {
                                {
                                    // Insert before Settings, or at the end
                                    // when Settings is not in the list.
                                    val settingsAt = tabs.indexOf(NavTab.Settings)
                                    // With [A, B, Settings], settingsAt is 2, so the new tab lands
                                    // at 2, giving [A, B, tab, Settings]. With [A, B], at is 2 and
                                    // the tab is appended.
                                    val at = if (settingsAt >= 0) settingsAt else tabs.size
                                    // This works on a copy, so the caller's list stays unchanged
                                    // until the update comes back.
                                    val next = tabs.toMutableList().apply { add(at, tab) }
                                    saveTabs(next)
                                }
                            }
                            AddChip(destination, enabled = room, onClick = onClick)
                        }
                    }
                }
            }
        }
    }
}
// Callback that saves the chosen navigation tabs through the settings updater.
internal fun saveTabsCallback(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
): (List<NavTab>) -> Unit = { tabs -> onUpdate.saveTabs(tabs) }
// Callback that saves the picked navigation bar style through the settings updater.
internal fun saveStyleCallback(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    bento: Boolean,
): (NavBarStyle) -> Unit = { picked -> onUpdate.saveStyle(bento, picked) }
