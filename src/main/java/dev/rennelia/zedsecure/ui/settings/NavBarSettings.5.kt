/*
 * Shows the navigation-bar settings rows and turns each user choice into an AppSettings update.
 * Rows never change state themselves: they pass onUpdate a transform that copies the current
 * AppSettings and replaces one field, copying the nested glass or bento object when the field
 * lives there. The caller applies that transform to the latest settings. The style row can add the
 * dock-specific rows, which read their current values from settings.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.BentoDockLabels
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_dock_autohide
import dev.rennelia.zedsecure.shared.resources.bento_dock_autohide_sum
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_active
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_always
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_never
import dev.rennelia.zedsecure.shared.resources.bento_dock_labels_title
import dev.rennelia.zedsecure.shared.resources.glass_shrink
import dev.rennelia.zedsecure.shared.resources.nav_style_compact
import dev.rennelia.zedsecure.shared.resources.nav_style_dock
import dev.rennelia.zedsecure.shared.resources.nav_style_expressive
import dev.rennelia.zedsecure.shared.resources.nav_style_floating
import dev.rennelia.zedsecure.shared.resources.nav_style_full
import dev.rennelia.zedsecure.shared.resources.nav_style_minimal
import dev.rennelia.zedsecure.shared.resources.nav_style_underline
import dev.rennelia.zedsecure.shared.resources.navbar_style
import org.jetbrains.compose.resources.stringResource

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
    // Picking an option builds a copy with only navBarStyle replaced, so choosing Minimal leaves
    // every other setting as it was.
    SettingsListRow(
        title = stringResource(Res.string.navbar_style),
        options = styles,
        selected = style,
        onSelect = { new -> onUpdate { it.copy(navBarStyle = new) } },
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
