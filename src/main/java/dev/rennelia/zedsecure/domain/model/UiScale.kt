/*
 * Bounds of the whole-app size multiplier; clamp keeps a stored value inside them.
 */
package dev.rennelia.zedsecure.domain.model

/** Limits of the UI scale setting. */
object UiScale {
    const val MIN = 0.8f
    const val MAX = 1.4f
    const val DEFAULT = 1f

    /** [value] within MIN..MAX; a value that is not a number gives DEFAULT. */
    fun clamp(value: Float): Float = if (value.isNaN()) DEFAULT else value.coerceIn(MIN, MAX)
}
