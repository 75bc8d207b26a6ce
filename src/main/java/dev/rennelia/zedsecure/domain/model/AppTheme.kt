/*
 * The named app themes; the Glass look pins ZedGlass.
 */
package dev.rennelia.zedsecure.domain.model

/** A named theme. */
enum class AppTheme { ZedGlass }
