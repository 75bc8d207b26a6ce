/*
 * Decides once, when the object first loads, whether the runtime is Android, from the VM name or
 * Java vendor.
 */
package dev.rennelia.zedsecure.platform

object JvmRuntime {

    val android: Boolean = run {
        val vm = System.getProperty("java.vm.name").orEmpty()
        vm.contains("Dalvik", ignoreCase = true) ||
            System.getProperty("java.vendor").orEmpty().contains("Android", ignoreCase = true)
    }

    /** True whenever the runtime is not Android. */
    val resolvesThroughProxy: Boolean get() = !android
}
