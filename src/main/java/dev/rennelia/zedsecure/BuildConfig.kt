/*
 * Build-time constants of the program. DEV_MODE switches on developer-only surfaces (the home
 * screen's test burst); release builds, this one included, keep it false.
 */
package dev.rennelia.zedsecure

/** Build-time flags. */
object BuildConfig {
    /** True only in developer builds. */
    const val DEV_MODE = false
}
