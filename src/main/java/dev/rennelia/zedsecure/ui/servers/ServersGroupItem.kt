/*
 * Renders one subscription tab in the servers group row, with a name, a server count and a
 * dropdown of ServersDropdownItems for that subscription. Selection lives in the shared groupIndex
 * state: the tab at position i stands for group value i + 2, so a click writes that value and the
 * tab shows as selected when groupIndex equals it. Each tab remembers its own menu-open flag and
 * passes that state holder down to the menu content together with the other settings.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.ui.glass.zedMenuContainer
import dev.rennelia.zedsecure.ui.glass.zedMenuShape
import dev.rennelia.zedsecure.ui.platform.Platform

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for the subscription group tabs.
 *
 * Each tab selects its group (offset by two) on click and owns a dropdown menu whose open flag
 * is remembered per item.
 */
internal class ServersGroupItem(
    private val items: List<Any?>,
    private val counts: Map<String, Int>,
    private val groupIndex: MutableIntState,
    private val scope: CoroutineScope,
    private val repository: ConfigRepository,
    private val platform: Platform,
    private val autoTestAfterUpdate: Boolean,
    private val autoRemoveInvalidAfterTest: Boolean,
    private val autoSortAfterTest: Boolean,
    private val realPingConcurrency: Int,
    private val delayTestUrl: String,
    private val detectServerLocation: Boolean,
    private val updatingSubId: MutableState<String?>,
    private val showSubs: MutableState<Boolean>,
) {
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    @Composable
    operator fun invoke(thisItems: LazyItemScope, index: Int) {
        // Every index this item is called with must hold a Subscription in items, because any
        // other value makes the cast throw ClassCastException.
        val sub = items[index] as Subscription
        // The flag is remembered at this item's position, so each tab keeps its own flag across
        // recompositions and starts closed.
        val groupMenuOpen = remember { mutableStateOf(false) }
        Box {
            // For example, the tab at index 0 shows as selected when groupIndex is 2, and clicking
            // it sets groupIndex to 2. A subscription with no entry in counts shows 0. The click
            // lambda is rebuilt only when groupIndex or index changes.
            GroupTab(
                name = sub.name,
                count = counts[sub.id] ?: 0,
                selected = groupIndex.intValue == index + 2,
                onClick = remember(groupIndex, index) { { groupIndex.intValue = index + 2 } },
                onLongPress = remember { { groupMenuOpen.value = true } },
            )
            // The menu is shown only while groupMenuOpen is true. A long press on the tab sets the
            // flag to true, and dismissing the menu sets it back to false.
            DropdownMenu(
                expanded = groupMenuOpen.value,
                onDismissRequest = remember { { groupMenuOpen.value = false } },
                shape = zedMenuShape(MaterialTheme.shapes.largeIncreased),
                containerColor = zedMenuContainer(),
            ) {
                // groupMenuOpen, updatingSubId and showSubs are passed as state holders rather
                // than as plain values, so the menu content works on the same state as this tab.
                ServersDropdownItems(
                    scope = scope,
                    repository = repository,
                    platform = platform,
                    autoTestAfterUpdate = autoTestAfterUpdate,
                    autoRemoveInvalidAfterTest = autoRemoveInvalidAfterTest,
                    autoSortAfterTest = autoSortAfterTest,
                    realPingConcurrency = realPingConcurrency,
                    delayTestUrl = delayTestUrl,
                    detectServerLocation = detectServerLocation,
                    sub = sub,
                    updatingSubId = updatingSubId,
                    menuOpen = groupMenuOpen,
                    showSubs = showSubs,
                )
            }
        }
    }
}
