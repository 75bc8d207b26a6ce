/*
 * Converts a stored comma-joined tab list into a valid, ordered nav bar and back. parse filters
 * and dedupes the stored names, and both parse and encode go through normalize, which adds missing
 * fixed tabs and trims the list to MAX.
 */
package dev.rennelia.zedsecure.domain.model

/** Which nav tabs are visible, in display order. Home and Settings are always present; the total is capped at MAX.
 *  Stored as a comma-joined list of enum names. */
object NavTabs {
    const val MAX = 5

    /** The default set: home, two middles, settings. */
    val DEFAULT = listOf(NavTab.Home, NavTab.Servers, NavTab.Vault, NavTab.Settings)

    /** Tabs that can't be removed. */
    val FIXED = setOf(NavTab.Home, NavTab.Settings)

    /** Parse the stored value: known, available tabs in the stored order, without duplicates. If none survive, the
     *  available part of DEFAULT is used. The result is normalized. */
    fun parse(code: String, available: Set<NavTab> = NavTab.entries.toSet()): List<NavTab> {
        // Names are trimmed, then matched case-sensitively, so "home" and unknown names are
        // dropped, and an empty string yields no tabs.
        val picked = code.split(',')
            .mapNotNull { name -> NavTab.entries.firstOrNull { it.name == name.trim() } }
            .filter { it in available }
            .distinct()
        // Example: if nothing survives and Vault is unavailable, the fallback is Home, Servers,
        // Settings.
        val base = if (picked.isEmpty()) DEFAULT.filter { it in available } else picked
        return normalize(base)
    }

    /** Serialize for persistence. */
    fun encode(tabs: List<NavTab>): String = normalize(tabs).joinToString(",") { it.name }

    /** Drops duplicates, pins Home first and Settings last if missing, and enforces the cap. */
    fun normalize(tabs: List<NavTab>): List<NavTab> {
        val list = tabs.distinct().toMutableList()
        // Home is inserted only when it is missing, so a Home that is already present keeps its
        // position.
        if (NavTab.Home !in list) list.add(0, NavTab.Home)
        if (NavTab.Settings !in list) list.add(NavTab.Settings)
        // Enforce the cap by dropping the last non-fixed tab; if only fixed tabs remain, keep them.
        while (list.size > MAX) {
            // Example: Home, Servers, Vault, Map, Logs, Apps plus the appended Settings makes 7
            // tabs, so Apps and then Logs are dropped.
            val drop = list.indexOfLast { it !in FIXED }
            if (drop < 0) break
            list.removeAt(drop)
        }
        return list
    }

    /**
     * Checks only the raw size, so it relies on tabs already being normalized.
     */
    fun canAdd(tabs: List<NavTab>): Boolean = tabs.size < MAX

    /** A tab can be removed only if it is not one of the fixed tabs. */
    fun canRemove(tab: NavTab): Boolean = tab !in FIXED
}
