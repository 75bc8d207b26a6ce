package dev.rennelia.zedsecure.data.assets

import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.config.RuleValidation
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RoutingMode

/** True when the configuration references a file from the geo asset directory. */
fun AppSettings.usesGeoFiles(): Boolean =
    blockAds ||
        routingMode == RoutingMode.BypassIran ||
        routingMode == RoutingMode.BypassLanAndIran ||
        RoutingMigration.effectiveRulesets(this).any { rule ->
            rule.enabled &&
                (rule.domain.any { RuleValidation.isGeoDomain(it) } ||
                    rule.ip.any { RuleValidation.isGeoIp(it) })
        }
