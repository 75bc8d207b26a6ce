/*
 * Exposes native scan calls; ensure must return true before any other external function is used,
 * since those fail until the library loads.
 */
package dev.rennelia.zedsecure.scan

/**
 * JNI bridge to the native scan library. `version()` doubles as the check that
 * the library was loaded and its symbols resolve.
 */
object ZedScanNative {
    /** Cached once-load outcome so a failed load doesn't retry every scan. */
    @Volatile private var loaded: Boolean? = null

    /** Runs [load] once and reports whether the native library is usable. */
    fun ensure(load: () -> Unit): Boolean {
        // Lock-free fast path once cached; @Volatile makes the locked write visible here.
        loaded?.let { return it }
        synchronized(this) {
            // Re-checked under the lock so two first callers never both run load.
            loaded?.let { return it }
            val ok =
                runCatching {
                    // Any throwable from load or version, such as a missing library, becomes
                    // false.
                    load()
                    version() // force symbol resolution
                }.isSuccess
            loaded = ok
            return ok
        }
    }

    @JvmStatic external fun start(config: String, protector: ScanProtector?): Long

    @JvmStatic external fun poll(handle: Long, waitMs: Int): String?

    @JvmStatic external fun stop(handle: Long)

    @JvmStatic external fun free(handle: Long)

    @JvmStatic external fun countryGroups(geoip: String, codes: String): String?

    @JvmStatic external fun version(): String
}
