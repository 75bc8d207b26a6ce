/*
 * The app's version, from the jar manifest when packaged, else the build's version.
 */
package dev.rennelia.zedsecure.platform

/** Facts about this build of the app. */
object AppInfo {
    /** Version shown in About. */
    val versionName: String = AppInfo::class.java.`package`?.implementationVersion ?: "1.0.0"
}
