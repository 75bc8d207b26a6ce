/*
 * Contrast levels of the Material colour scheme; level is the value the scheme builder takes.
 */
package dev.rennelia.zedsecure.domain.model

/** Colour scheme contrast, with the builder's contrast level. */
enum class ColorContrast(val level: Double) { Standard(0.0) }
