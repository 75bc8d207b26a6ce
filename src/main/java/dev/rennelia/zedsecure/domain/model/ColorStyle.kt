/*
 * The colour scheme styles the Material look offers; the UI maps each to a palette style and a label.
 */
package dev.rennelia.zedsecure.domain.model

/** How the Material colour scheme is derived from the accent. */
enum class ColorStyle { ZedSecure, TonalSpot, Vibrant, Expressive, Rainbow, FruitSalad, Fidelity, Neutral, Monochrome }
