/*
 * Names the prebuilt rulesets a routing preset can select, as plain constants without attached
 * values.
 */
package dev.rennelia.zedsecure.domain.model

/** Which prebuilt ruleset a routing preset uses. */
enum class RoutingPresetType {
    IranWhitelist,
    ChinaWhitelist,
    ChinaBlacklist,
    Global,
    RussiaWhitelist,
}
