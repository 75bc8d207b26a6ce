/*
 * Because make is private, rules() is the only way to get a preset's items.
 */
package dev.rennelia.zedsecure.domain.model

/** A named ruleset preset; [rules] builds its items anew on each call. */
class RulesetPreset(val label: String, private val make: () -> List<RulesetItem>) {
    fun rules(): List<RulesetItem> = make()
}
