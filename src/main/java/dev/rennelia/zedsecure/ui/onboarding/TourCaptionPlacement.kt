package dev.rennelia.zedsecure.ui.onboarding

/**
 * Where the caption card sits: the card's top edge [top], and whether it sits [below] the spotlit element.
 */
data class TourCaptionPlacement(val top: Float, val below: Boolean)
