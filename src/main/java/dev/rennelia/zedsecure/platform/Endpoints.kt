/*
 * Every outside address the app talks to is a setting: a JVM system property
 * "zedsecure.<key>" overrides the real default, so a run or a test can point each one at a local
 * server. The core commands are settings the same way.
 */
package dev.rennelia.zedsecure.platform

/** Settings for outside hosts, URLs and the core commands. */
object Endpoints {
    /** The value of "zedsecure.[key]", or [default]. */
    fun get(key: String, default: String): String =
        System.getProperty("zedsecure.$key")?.takeIf { it.isNotBlank() } ?: default

    /** [get] as an Int. */
    fun int(key: String, default: Int): Int = get(key, default.toString()).toIntOrNull() ?: default
}
