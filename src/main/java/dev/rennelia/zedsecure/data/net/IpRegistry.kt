/*
 * Holds optional registration fields for an address block, each defaulting to null, plus a check
 * for missing key fields.
 */
package dev.rennelia.zedsecure.data.net

/** Registration record of an address block, including its registered owner. */
data class IpRegistry(
    val name: String? = null,
    val handle: String? = null,
    val range: String? = null,
    val owner: String? = null,
    val country: String? = null,
    val registered: String? = null,
    val rir: String? = null,
) {
    /**
     * True only when name, owner, range and registered are all null; handle, country and rir are
     * ignored, so a country-only record counts as empty.
     */
    val isEmpty: Boolean get() =
        name == null && owner == null && range == null && registered == null
}
