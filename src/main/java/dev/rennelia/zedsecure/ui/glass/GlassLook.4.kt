/*
 * Composes a full-screen preview whose backdrop, ink and card fills all switch on the glass
 * palette's dark flag, then layers a header strip, a centered Z mark and three cards over it. The
 * private helpers below build AppSettings copies that differ only in themeMode, and
 * updateThemeMode passes such a transform to onUpdate instead of changing settings itself.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ThemeMode

/**
 * A preview of the overall design: a dark-adaptive backdrop with a header bar,
 * the Z mark and three glass cards to read light vs dark at a glance.
 */
@Composable
fun GlassDesignPreview() {
    // Read once and shared by the backdrop lambda and every color choice, so the whole preview
    // flips together.
    val dark = Glass.colors.dark
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { GlassDesignPreviewBackdrop(dark, this) },
    ) {
        // Light mode gets darker ink and more opaque white fills (0.60 against 0.16 alpha), so
        // shapes stay visible on a light backdrop.
        val ink = if (dark) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.75f)
        val cardFill = if (dark) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.60f)

        // Tiny brand header
        Bit(0.12f, 0.09f, 0.50f, 0.05f, ink, 3.dp)

        // ZED Z mark
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            GlassZMark(
                color = if (dark) Color.White.copy(alpha = 0.80f) else Color(0xFFB9C4D8),
                modifier = Modifier
                    .padding(bottom = 18.dp)
                    .size(width = 34.dp, height = 30.dp),
            )
        }

        // Glass cards
        Bit(0.08f, 0.64f, 0.84f, 0.10f, cardFill, 10.dp)
        Bit(0.08f, 0.86f, 0.60f, 0.09f, cardFill, 12.dp)
        Bit(0.74f, 0.86f, 0.18f, 0.09f, cardFill, 12.dp)
    }
}

/** Explicit theme choices of the appearance section. */
private fun setLightTheme(it: AppSettings): AppSettings = it.copy(themeMode = ThemeMode.Light)
private fun setDarkTheme(it: AppSettings): AppSettings = it.copy(themeMode = ThemeMode.Dark)
/**
 * Follow-system wins: with on true the result is System whatever dark says, while on=false and
 * dark=true gives Dark.
 */
private fun themeFromToggles(on: Boolean, dark: Boolean, it: AppSettings): AppSettings =
    it.copy(themeMode = if (on) ThemeMode.System else if (dark) ThemeMode.Dark else ThemeMode.Light)

/** Reflects the dark-adaptive model: an explicit Light/Dark choice versus follow-system. */
private fun updateThemeMode(onUpdate: ((AppSettings) -> AppSettings) -> Unit, dark: Boolean, on: Boolean) =
    onUpdate { themeFromToggles(on, dark, it) }
