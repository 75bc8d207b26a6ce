/*
 * Adds two entries to the Servers overflow menu. The first closes the menu and hands the
 * subscription, along with every auto-test, removal, sort, concurrency and location setting, to
 * updateSubscription. The second closes the menu and raises showSubs to open subscription editing.
 * Both act only through MutableState flags that the caller owns and passes in.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_edit
import dev.rennelia.zedsecure.shared.resources.ic_sync
import dev.rennelia.zedsecure.shared.resources.subs_title
import dev.rennelia.zedsecure.shared.resources.subs_update
import dev.rennelia.zedsecure.ui.glass.GlassIcons
import dev.rennelia.zedsecure.ui.glass.ZedMenuItem
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

/** Subscription-management actions shown in the Servers ⋮ menu (update / edit). */
@Composable
internal fun ColumnScope.ServersDropdownItems(
    scope: kotlinx.coroutines.CoroutineScope, repository: ConfigRepository, platform: Platform,
    autoTestAfterUpdate: Boolean, autoRemoveInvalidAfterTest: Boolean,
    autoSortAfterTest: Boolean, realPingConcurrency: Int, delayTestUrl: String,
    detectServerLocation: Boolean,
    sub: Subscription, updatingSubId: MutableState<String?>,
    menuOpen: MutableState<Boolean>, showSubs: MutableState<Boolean>,
) {
    // The update entry is enabled only while updatingSubId is null, so no second update can be
    // launched from here while one is recorded as running.
    ZedMenuItem(stringResource(Res.string.subs_update), Res.drawable.ic_sync, GlassIcons.sync, {
        // The menu flag is cleared before the update is started, so the menu is dismissed however
        // long the update takes.
        menuOpen.value = false
        updateSubscription(scope, updatingSubId, repository, platform,
            autoTestAfterUpdate, autoRemoveInvalidAfterTest, autoSortAfterTest,
            realPingConcurrency, delayTestUrl, detectServerLocation, sub)
    }, enabled = updatingSubId.value == null)
    ZedMenuItem(stringResource(Res.string.subs_title), Res.drawable.ic_edit, GlassIcons.pencil, {
        // One click sets both flags: the menu closes and the subscription screen's visibility
        // state turns on.
        menuOpen.value = false; showSubs.value = true
    })
}
