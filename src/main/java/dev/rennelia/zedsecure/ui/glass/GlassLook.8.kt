/*
 * Builds the glass look settings toggles as GlassSwitchRow rows, each showing a current value and
 * reporting a change as a transform function rather than a new object. The server location toggle
 * edits AppSettings directly through onUpdate, while every other toggle passes a GlassPrefs copy
 * lambda to GlassLookSectionEdit together with onUpdate. The reduce transparency flag gates other
 * rows: while it is on, the glass lists and motion rows appear disabled.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Composable
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassPrefs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_detect_location_title
import dev.rennelia.zedsecure.shared.resources.glass_home_card
import dev.rennelia.zedsecure.shared.resources.glass_home_speed
import dev.rennelia.zedsecure.shared.resources.glass_home_timer
import dev.rennelia.zedsecure.shared.resources.glass_lists
import dev.rennelia.zedsecure.shared.resources.glass_motion
import dev.rennelia.zedsecure.shared.resources.glass_motion_sub
import dev.rennelia.zedsecure.shared.resources.glass_reduce
import dev.rennelia.zedsecure.shared.resources.glass_shrink
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import org.jetbrains.compose.resources.stringResource

/**
 * Reads detectServerLocation from settings but every other value from prefs, so each row shows
 * whatever snapshot of each object the caller passes.
 */
@Composable
private fun GlassLookSectionSwitches(
    settings: AppSettings,
    onUpdate: (((AppSettings) -> AppSettings) -> Unit),
    prefs: GlassPrefs,
) {
    GlassSwitchRow(
        stringResource(Res.string.bento_detect_location_title),
        settings.detectServerLocation,
        { v -> onUpdate { it.copy(detectServerLocation = v) } },
    )
    // Disabled whenever prefs.reduceTransparency is true; the stored glassLists value is left as
    // is and still passed as the checked state.
    GlassSwitchRow(
        stringResource(Res.string.glass_lists),
        prefs.glassLists,
        { v -> GlassLookSectionEdit(onUpdate) { it.copy(glassLists = v) } },
        enabled = !prefs.reduceTransparency,
    )
    GlassSwitchRow(
        stringResource(Res.string.glass_shrink),
        prefs.shrinkTabBar,
        { v -> GlassLookSectionEdit(onUpdate) { it.copy(shrinkTabBar = v) } },
    )
    // Not shown on computer platforms.
    if (!LocalPlatform.current.isComputer()) {
        GlassSwitchRow(
            stringResource(Res.string.glass_motion),
            subtitle = stringResource(Res.string.glass_motion_sub),
            checked = prefs.motionHighlights,
            enabled = !prefs.reduceTransparency,
            onChecked = { v -> GlassLookSectionEdit(onUpdate) { it.copy(motionHighlights = v) } },
        )
    }
    // Turning this on disables the glass lists and motion rows above on the next recomposition,
    // since their enabled flags read this same prefs.reduceTransparency.
    GlassSwitchRow(
        stringResource(Res.string.glass_reduce),
        prefs.reduceTransparency,
        { v -> GlassLookSectionEdit(onUpdate) { it.copy(reduceTransparency = v) } },
    )
}

/**
 * These home toggles are never disabled by reduceTransparency; each edits a single GlassPrefs
 * field through GlassLookSectionEdit.
 */
@Composable
private fun GlassLookSectionHomeSwitches(
    prefs: GlassPrefs,
    onUpdate: (((AppSettings) -> AppSettings) -> Unit),
) {
    GlassSwitchRow(
        stringResource(Res.string.glass_home_speed),
        prefs.homeSpeed,
        { v -> GlassLookSectionEdit(onUpdate) { it.copy(homeSpeed = v) } },
    )
    GlassSwitchRow(
        stringResource(Res.string.glass_home_timer),
        prefs.homeTimer,
        { v -> GlassLookSectionEdit(onUpdate) { it.copy(homeTimer = v) } },
    )
    GlassSwitchRow(
        stringResource(Res.string.glass_home_card),
        prefs.homeCard,
        { v -> GlassLookSectionEdit(onUpdate) { it.copy(homeCard = v) } },
    )
}
