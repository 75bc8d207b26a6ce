/*
 * Returns null as the content type for every item it receives.
 */
package dev.rennelia.zedsecure.ui.onboarding

/**
 * Default per-item content type: always null.
 */
internal object RegionStepNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
