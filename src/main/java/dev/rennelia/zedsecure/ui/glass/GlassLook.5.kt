/*
 * Renders a settings card where the user picks a light or dark look and toggles automatic,
 * system-following mode. The composable works out the effective darkness from the stored theme
 * mode and sends edits upward through onUpdate as transform functions. Each extension below
 * returns a copy that also sets the theme to ZedGlass.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.AppTheme
import dev.rennelia.zedsecure.domain.model.ThemeMode
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_automatic
import dev.rennelia.zedsecure.shared.resources.settings_theme_dark
import dev.rennelia.zedsecure.shared.resources.settings_theme_light
import org.jetbrains.compose.resources.stringResource

@Composable
fun GlassAppearanceSection(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) {
    // Effective darkness: follows the system while the theme mode is automatic.
    val dark = when (settings.themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        // Any other mode, including Light, counts as not dark.
        ThemeMode.Dark -> true
        else -> false
    }
    GlassCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Selectable group so the two mode options read as a radio pair to
                // assistive tech.
                .selectableGroup()
                .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(52.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // The two selected flags are complements, so exactly one choice is highlighted, even
            // in automatic mode. Tapping either choice sets an explicit mode, which also switches
            // automatic off.
            LookChoice(
                label = stringResource(Res.string.settings_theme_light),
                selected = !dark,
                darkPreview = false,
                onClick = { onUpdate { settings -> settings.setLightTheme() } },
            )
            LookChoice(
                label = stringResource(Res.string.settings_theme_dark),
                selected = dark,
                darkPreview = true,
                onClick = { onUpdate { settings -> settings.setDarkTheme() } },
            )
        }

        GlassSwitchRow(
            label = stringResource(Res.string.glass_automatic),
            checked = settings.themeMode == ThemeMode.System,
            onCheckedChange = { on -> onUpdate { settings -> settings.setAutomaticTheme(dark, on) } },
        )
    }
}

private fun AppSettings.setLightTheme(): AppSettings = copy(themeMode = ThemeMode.Light, theme = AppTheme.ZedGlass)

private fun AppSettings.setDarkTheme(): AppSettings = copy(themeMode = ThemeMode.Dark, theme = AppTheme.ZedGlass)

/**
 * Turning automatic off keeps the current look, so it does not flip. For example, System on a dark
 * device gives Dark. The dark value is the one captured when this card last composed, and turning
 * automatic on ignores it.
 */
private fun AppSettings.setAutomaticTheme(dark: Boolean, on: Boolean): AppSettings = copy(
    themeMode = if (on) ThemeMode.System else if (dark) ThemeMode.Dark else ThemeMode.Light,
    theme = AppTheme.ZedGlass,
)
