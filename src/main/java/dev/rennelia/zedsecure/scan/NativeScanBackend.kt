/*
 * Adapts native scan calls to ScanBackend: start turns a JSON config into a handle, which poll,
 * stop and free then take. Instances come only from the companion factory, after the native
 * library has loaded.
 */
package dev.rennelia.zedsecure.scan

/**
 * Native scan backend. [start]/[poll]/[stop]/[free] pass straight through to [ZedScanNative];
 * [countryGroups] yields `null` if the native call throws.
 */
class NativeScanBackend private constructor(
    private val protector: ScanProtector?,
) : ScanBackend {
    /**
     * Every start gets the protector captured at construction, which may be null.
     */
    override fun start(configJson: String): Long =
        ZedScanNative.start(configJson, protector)

    override fun poll(handle: Long, waitMs: Int): String? =
        ZedScanNative.poll(handle, waitMs)

    override fun stop(handle: Long) {
        ZedScanNative.stop(handle)
    }

    override fun free(handle: Long) {
        ZedScanNative.free(handle)
    }

    /**
     * Unlike the other methods, this one swallows failures, so callers see a native error the same
     * way as a null answer.
     */
    override fun countryGroups(geoipPath: String, codes: String): String? = runCatching {
        ZedScanNative.countryGroups(geoipPath, codes)
    }.getOrNull()

    companion object {
        /**
         * Constructs the native backend only if the native library loads, else `null`.
         */
        fun create(load: () -> Unit, protector: ScanProtector?): ScanBackend? =
            if (ZedScanNative.ensure(load)) NativeScanBackend(protector) else null
    }
}
