package dev.rennelia.zedsecure.ui.onboarding

/** A guessed region code and where the guess came from. */
internal data class RegionGuess(val code: String, val source: RegionSource)

/** How the region was guessed. */
internal enum class RegionSource { Sim, MobileNetwork, Network, Language }
