/*
 * Enumerates three per-app choices; their ordinals follow the order Off, Include, Exclude.
 */
package dev.rennelia.zedsecure.ui.settings

enum class PerAppMode { Off, Include, Exclude }
