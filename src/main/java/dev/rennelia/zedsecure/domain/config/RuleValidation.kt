/*
 * Recognises the matcher forms of routing rules. Geo matchers name a code in the geo files
 * (geosite:ir, geoip:private, and the !-negated geoip form), so rules using them need those files.
 */
package dev.rennelia.zedsecure.domain.config

/** Checks on rule matchers. */
object RuleValidation {

    /** True for `geosite:<code>` (also with an `@attr` suffix). */
    fun isGeoDomain(value: String): Boolean = geoOf(value, "geosite:") != null

    /** True for `geoip:<code>` and `geoip:!<code>`. */
    fun isGeoIp(value: String): Boolean = geoOf(value, "geoip:") != null

    /** The bare code of a geo matcher ("geosite:ir@ads" gives "ir"), or null for other matchers. */
    fun geoCodeOf(value: String): String? = geoOf(value, "geosite:") ?: geoOf(value, "geoip:")

    private fun geoOf(value: String, prefix: String): String? {
        val v = value.trim()
        if (!v.startsWith(prefix, ignoreCase = true)) return null
        return v.substring(prefix.length).removePrefix("!").substringBefore('@').trim().takeIf { it.isNotEmpty() }
    }
}
