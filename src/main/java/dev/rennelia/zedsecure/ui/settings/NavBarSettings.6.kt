/*
 * Builds the navigation bar settings page and holds small helpers for its tab-reordering UI. The
 * page filters the effective tab list down to the destinations available for the current settings
 * and resolves the effective style. It then renders a preview, a tabs group and a style group
 * whose content depends on whether that style is Glass. Every edit leaves only through onUpdate as
 * a new AppSettings. The private helpers read and write Compose state holders for the previewed
 * destination, the tab order, the dragged tab and its vertical offset, and they apply drag visuals
 * and accessibility reorder actions.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.navbar_style
import dev.rennelia.zedsecure.shared.resources.navbar_tabs
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import org.jetbrains.compose.resources.stringResource

@Composable
fun NavBarSettingsPage(
    settings: AppSettings,
    contentPadding: PaddingValues,
    modifier: Modifier,
    onUpdate: (AppSettings) -> Unit,
) {
    val availableTabs = TopDestination.available(TopDestination.secureConfiguredContent(settings))
    // Tabs whose destination is unavailable are dropped here, so the preview and the tabs editor
    // both see only reachable tabs, kept in configured order.
    val tabs = TopDestination.effectiveTabs(settings.navTabs).filter { TopDestination.of(it) in availableTabs }
    val style = TopDestination.effectiveNavStyle(settings.navStyle)
    val bento = style == NavBarStyle.Bento
    val glass = style == NavBarStyle.Glass
    SettingsPageScaffold(contentPadding = contentPadding, modifier = modifier) {

        // The preview shows the tabs currently configured, in their order.
        NavPreview(tabs.map { TopDestination.of(it) }, style, bento, glass)

        SettingsGroup(title = stringResource(Res.string.navbar_tabs)) {
            tabsSettingsContent(tabs, onUpdate, availableTabs)
        }

        // Glass gets its own content, which takes the full settings; every other style, Bento
        // included, goes through styleSettingsContent with the resolved style and bento flag.
        if (glass) {
            SettingsGroup(title = stringResource(Res.string.navbar_style)) {
                glassStyleSettingsContent(settings, onUpdate)
            }
        } else {
            SettingsGroup(title = stringResource(Res.string.navbar_style)) {
                styleSettingsContent(style, onUpdate, bento, settings)
            }
        }
    }
}

private fun currentPreview(current: androidx.compose.runtime.MutableState<TopDestination>) = current.value
private fun setCurrentPreview(
    current: androidx.compose.runtime.MutableState<TopDestination>,
    value: TopDestination,
) {
    current.value = value
}

/**
 * All three preview selectors write the same state through setCurrentPreview and differ only by
 * name.
 */
private fun selectPreviewTabs(
    current: androidx.compose.runtime.MutableState<TopDestination>,
    destination: TopDestination,
) = setCurrentPreview(current, destination)

private fun selectPreviewRow(
    current: androidx.compose.runtime.MutableState<TopDestination>,
    destination: TopDestination,
) = setCurrentPreview(current, destination)

private fun selectPreviewBar(
    current: androidx.compose.runtime.MutableState<TopDestination>,
    destination: TopDestination,
) = setCurrentPreview(current, destination)
private fun currentTabOrder(order: androidx.compose.runtime.MutableState<List<NavTab>>) = order.value
private fun setTabOrder(order: androidx.compose.runtime.MutableState<List<NavTab>>, value: List<NavTab>) {
    order.value = value
}
private fun draggingTab(dragging: androidx.compose.runtime.MutableState<NavTab?>) = dragging.value
private fun setDraggingTab(dragging: androidx.compose.runtime.MutableState<NavTab?>, value: NavTab?) {
    dragging.value = value
}
private fun dragOffset(offset: androidx.compose.runtime.MutableFloatState) = offset.floatValue
private fun setDragOffset(offset: androidx.compose.runtime.MutableFloatState, value: Float) {
    offset.floatValue = value
}
private fun tabsNow(tabsState: State<List<NavTab>>) = tabsState.value
private fun liftScale(liftState: State<Float>) = liftState.value

private fun applyDragGraphics(
    isDragging: Boolean,
    drag: androidx.compose.runtime.MutableFloatState,
    lift: State<Float>,
    graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope,
) {
    // Only the dragged item is translated; the others are pinned to 0 so a leftover offset cannot
    // shift them. Scale comes from the lift state for every item.
    graphicsLayer.translationY = if (isDragging) dragOffset(drag) else 0f
    graphicsLayer.scaleX = liftScale(lift)
    graphicsLayer.scaleY = liftScale(lift)
}

private fun moveEarlier(
    onReorder: (List<NavTab>) -> Unit,
    tab: NavTab,
    tabsState: State<List<NavTab>>,
): Boolean {
    // The list is read from tabsState when the action fires rather than captured earlier, so
    // repeated actions build on the latest order; -1 asks moved to shift the tab one place
    // earlier.
    onReorder(moved(tabsNow(tabsState), tab, -1))
    // Returning true reports the accessibility action as handled.
    return true
}

private fun moveLater(
    onReorder: (List<NavTab>) -> Unit,
    tab: NavTab,
    tabsState: State<List<NavTab>>,
): Boolean {
    onReorder(moved(tabsNow(tabsState), tab, 1))
    return true
}

private fun setReorderActions(
    index: Int,
    reorderEarlier: String,
    reorderLater: String,
    onReorder: (List<NavTab>) -> Unit,
    tab: NavTab,
    tabsState: State<List<NavTab>>,
    order: androidx.compose.runtime.MutableState<List<NavTab>>,
    semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver,
) {
    // Actions are offered only where a move is possible. For example, with three tabs, index 0
    // gets only the later action and index 2 gets only the earlier one. The upper bound is checked
    // against order, while the move itself reads tabsState.
    semantics.customActions =
        buildList {
            if (index > 0) {
                add(
                    CustomAccessibilityAction(reorderEarlier) {
                        moveEarlier(onReorder, tab, tabsState)
                    },
                )
            }
            if (index < currentTabOrder(order).lastIndex) {
                add(
                    CustomAccessibilityAction(reorderLater) {
                        moveLater(onReorder, tab, tabsState)
                    },
                )
            }
        }
}

private fun chipGraphics(enabled: Boolean, graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope) {
    // Disabled chips are drawn at 0.45 alpha instead of being hidden, so their position in the row
    // stays visible.
    graphicsLayer.alpha = if (enabled) 1f else 0.45f
}
