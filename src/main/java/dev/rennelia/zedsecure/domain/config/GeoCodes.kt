/*
 * The country / category codes the geo files hold (uppercase, as GeoCodeReader reads them), and
 * the check of which geosite: / geoip: codes the rules name that the files lack.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.domain.model.RulesetItem

/** Codes in geosite.dat ([site]) and geoip.dat ([ip]). */
data class GeoCodes(val site: Set<String>, val ip: Set<String>) {

    /** True when the files hold the code of a `geosite:` matcher. */
    fun hasSite(matcher: String): Boolean = RuleValidation.geoCodeOf(matcher)?.uppercase() in site

    /** True when the files hold the code of a `geoip:` matcher. */
    fun hasIp(matcher: String): Boolean = RuleValidation.geoCodeOf(matcher)?.uppercase() in ip

    /** The geo matchers of the enabled [rules] whose codes the files lack, in rule order, once each. */
    fun missingIn(rules: List<RulesetItem>): List<String> = rules.filter { it.enabled }.flatMap { rule ->
        rule.domain.filter { RuleValidation.isGeoDomain(it) && !hasSite(it) } +
            rule.ip.filter { RuleValidation.isGeoIp(it) && !hasIp(it) }
    }.map { it.trim() }.distinct()
}
