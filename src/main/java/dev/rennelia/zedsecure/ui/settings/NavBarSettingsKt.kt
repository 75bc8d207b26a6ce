/*
 * Renders a settings page for editing the navigation bar's tabs. It shows the current tabs with
 * reorder and remove actions, a count line, and chips for adding tabs that are available but not
 * yet shown. Every edit goes through saveTabs, which passes onUpdate a function that swaps the
 * settings' navbar for a new Navbar built from the next list. The caller owns the state and
 * supplies the updated tabs on the next recomposition; the tabs list itself is never mutated here.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.domain.model.Navbar
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.navbar_add
import dev.rennelia.zedsecure.shared.resources.navbar_count
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.compose.resources.stringResource

@Composable

public fun NavBarSettingsPage(

    tabs: List<NavTab>,

    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    available: Set<NavTab>,
) {
    /** Persists a reordered/updated tab list into settings. */
    fun saveTabs(next: List<NavTab>): Unit =
        onUpdate { s -> s.copy(navbar = Navbar(tabs = next.toImmutableList())) }

    // The list segment always appears, even when tabs is empty; the add segment below depends on
    // what is addable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsSegment {
            // Reordering saves the list exactly as TabList hands it back, with no checks of its
            // own.
            TabList(
                tabs = tabs,
                onReorder = ::saveTabs,
                // Nothing is saved when NavTabs refuses the removal.
                onRemove = { tab -> NavTabs.remove(tabs, tab)?.let { saveTabs(it) } },
            )
            // The count reads tabs.size, so it only changes once the caller feeds back the saved
            // list.
            Text(
                text = stringResource(Res.string.navbar_count, tabs.size, 5),
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        /** Tabs that can still be added, in entry order. */
        val addable = NavTab.entries.filter { it in available && it !in tabs }

        // When every available tab is already shown, the whole add segment is left out rather than
        // shown empty.
        if (addable.isNotEmpty()) {
            SettingsSegment {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(Res.string.navbar_add),
                        style = MaterialTheme.typography.bodyLargeEmphasized,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // This is computed once for the row, so all chips are enabled or disabled
                        // together.
                        val room = NavTabs.canAdd(tabs)
                        for (tab in addable) {
                            val destination = TopDestination.of(tab)
                            // Keyed on tabs, onUpdate and tab so the handler is rebuilt after each
                            // save; otherwise it would insert into a stale list.
                            val onClick = remember(tabs, onUpdate, tab) {
                                {
                                    // Insert before Settings, or at the end
                                    // when Settings is not in the list.
                                    val settingsAt = tabs.indexOf(NavTab.Settings)
                                    // With [A, B, Settings], settingsAt is 2, so the new tab lands
                                    // at 2, giving [A, B, tab, Settings]. With [A, B], at is 2 and
                                    // the tab is appended.
                                    val at = if (settingsAt >= 0) settingsAt else tabs.size
                                    // This works on a copy, so the caller's list stays unchanged
                                    // until the update comes back.
                                    val next = tabs.toMutableList().apply { add(at, tab) }
                                    saveTabs(next)
                                }
                            }
                            AddChip(destination, enabled = room, onClick = onClick)
                        }
                    }
                }
            }
        }
    }
}
