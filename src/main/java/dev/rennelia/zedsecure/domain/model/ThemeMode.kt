/*
 * The light/dark choice of the app, stored by constant name in AppSettings.
 */
package dev.rennelia.zedsecure.domain.model

/** Light, dark, or follow the system. */
enum class ThemeMode { Light, Dark, System }
