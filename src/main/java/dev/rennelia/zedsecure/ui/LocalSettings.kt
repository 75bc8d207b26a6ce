/*
 * The app settings as the shell last read them from the settings store, for screens that read a
 * few fields without being handed the whole value.
 */
package dev.rennelia.zedsecure.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import dev.rennelia.zedsecure.domain.model.AppSettings

/** The current settings; the shell provides the store's value. */
val LocalSettings: ProvidableCompositionLocal<AppSettings> = staticCompositionLocalOf { AppSettings() }
