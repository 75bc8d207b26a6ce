/*
 * The list edits behind the routing rule actions: mutateSettings runs a transform over the rules
 * and stores the result, swap exchanges two rules, and requestDelete removes an empty rule at once
 * and asks before removing any other.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.domain.config.RoutingMigration
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RulesetItem

/**
 * Applies [transform] to the stored rules (as [RoutingMigration.effectiveRulesets] reads them) and
 * writes the result back through [RoutingMigration.store]. The transform runs on the settings
 * current when the update applies.
 */
internal fun mutateSettings(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    transform: (List<RulesetItem>) -> List<RulesetItem>,
) = onUpdate { s -> RoutingMigration.store(s, transform(RoutingMigration.effectiveRulesets(s))) }

/** The list with the items at [i] and [j] exchanged; an index outside the list leaves it as it is. */
internal fun List<RulesetItem>.swap(i: Int, j: Int): List<RulesetItem> {
    if (i !in indices || j !in indices) return this
    return toMutableList().also { val t = it[i]; it[i] = it[j]; it[j] = t }
}

/**
 * Deletes [rule] at once when it matches nothing (no domains, no IPs); otherwise marks it in
 * [deletingState] so the page asks first.
 */
internal fun requestDelete(
    settings: AppSettings,
    deletingState: MutableState<RulesetItem?>,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    rule: RulesetItem,
) {
    if (rule.domain.isEmpty() && rule.ip.isEmpty()) {
        mutateSettings(settings, onUpdate) { items -> items.filterNot { it.id == rule.id } }
    } else {
        deletingState.value = rule
    }
}
