/*
 * Where the app keeps its files on this machine: one data folder (setting "zedsecure.dataDir",
 * default ~/.zedsecure), created on first use.
 */
package dev.rennelia.zedsecure.platform

import java.io.File

/** The app's folders. */
object AppDirs {
    /** The data folder: settings, servers, geo assets and the core's run files. */
    val data: File
        get() = File(Endpoints.get("dataDir", File(System.getProperty("user.home"), ".zedsecure").path)).also { it.mkdirs() }
}
