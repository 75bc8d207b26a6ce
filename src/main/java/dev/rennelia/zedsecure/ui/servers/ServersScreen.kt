/*
 * The Servers tab. ServersScreen owns every state the list pieces take: the subscription group
 * tab, the drag order, the open menus and dialogs, and the running update. From top to bottom it
 * shows the title with ping-all and the ⋮ menu (imports, forms, WARP, tests, sort, delete invalid,
 * subscriptions), the group tabs (all, manual, one per subscription; long press opens that
 * subscription's menu), the provider card of the chosen subscription, and the reorderable server
 * grid. A tap on a server makes it the active one; each row's menu pings, renames, shares (link or
 * QR) or deletes it. Rows are drawn in the look of the active design (Glass, Bento or Material).
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigArchive
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.net.PingCoordinator
import dev.rennelia.zedsecure.domain.config.ProfileCountry
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_cancel
import dev.rennelia.zedsecure.shared.resources.config_active
import dev.rennelia.zedsecure.shared.resources.copied
import dev.rennelia.zedsecure.shared.resources.ic_more_vert
import dev.rennelia.zedsecure.shared.resources.nav_servers
import dev.rennelia.zedsecure.shared.resources.removed_count
import dev.rennelia.zedsecure.shared.resources.servers_actions
import dev.rennelia.zedsecure.shared.resources.servers_imported
import dev.rennelia.zedsecure.shared.resources.subs_title
import dev.rennelia.zedsecure.shared.resources.subs_update
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoProviderCard
import dev.rennelia.zedsecure.ui.bento.BentoServerRow
import dev.rennelia.zedsecure.ui.bento.BentoShapes
import dev.rennelia.zedsecure.ui.bento.bentoUpdatedAgo
import dev.rennelia.zedsecure.ui.components.FlagBadge
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.glass.GlassIcons
import dev.rennelia.zedsecure.ui.glass.GlassProviderCard
import dev.rennelia.zedsecure.ui.glass.GlassServerRow
import dev.rennelia.zedsecure.ui.glass.ZedMenuDivider
import dev.rennelia.zedsecure.ui.glass.ZedMenuItem
import dev.rennelia.zedsecure.ui.glass.zedMenuContainer
import dev.rennelia.zedsecure.ui.glass.zedMenuShape
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.rememberReorderableLazyGridState

/** The Servers tab; [settings] supplies the test and update preferences. */
@Composable
fun ServersScreen(
    repository: ConfigRepository,
    settings: AppSettings,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    // The platform is read from the composition, so whatever main provides for the window serves
    // the clipboard, file pickers, links and toasts of every action below.
    val platform = LocalPlatform.current
    // Coroutines launched from this scope belong to the screen's place in the composition and are
    // cancelled when ServersScreen leaves it, including pings and imports still running.
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value needs a StateFlow, so profiles, subscriptions and
    // the active id always have a current value and any change recomposes the screen.
    val profiles by repository.profiles.collectAsState()
    val subs by repository.subscriptions.collectAsState()
    val activeId by repository.activeId.collectAsState()
    // Non-null while the ping coordinator reports a test in progress; the header spinner shows
    // then, and both "test all" menu items are disabled so a second run cannot start.
    val testing by PingCoordinator.progress.collectAsState()
    // 0 = all servers, 1 = servers added by hand, i + 2 = the i-th subscription.
    val groupIndex = remember { mutableIntStateOf(0) }
    // Held as a MutableState object rather than a delegated var, so the menu actions can be handed
    // the state itself and open or close the menu from outside this scope.
    val menuOpen = remember { mutableStateOf(false) }
    // True while the subscriptions sheet is shown; the menu, the provider card and the group tabs'
    // long-press menu all set it.
    val showSubs = remember { mutableStateOf(false) }
    // The id of the subscription that is being updated on its own; the provider card shows its
    // spinner only while this equals the chosen subscription's id.
    val updatingSubId = remember { mutableStateOf<String?>(null) }
    // Set to true synchronously in the menu click, before the update coroutine starts, so the
    // "Update" item is disabled and the spinner appears on the very next frame.
    val updatingAll = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    // The number of invalid servers waiting for confirmation; null means no question is open, and
    // any count opens the delete dialog with that number in its text.
    val confirmDeleteInvalid = remember { mutableStateOf<Int?>(null) }
    // The search text. It is trimmed before matching and compared case-insensitively against each
    // server's name and address; a blank needle shows every server of the group.
    var needle by remember { mutableStateOf("") }
    // A non-null target opens its dialog below; the dialog clears the target again on dismiss or
    // confirm, which also drops the dialog's remembered field values.
    var renameTarget by remember { mutableStateOf<VpnProfile?>(null) }
    var deleteTarget by remember { mutableStateOf<VpnProfile?>(null) }
    // The server's name paired with its share link, for the QR dialog's title and content.
    var qrTarget by remember { mutableStateOf<Pair<String, String>?>(null) }
    var resolversTarget by remember { mutableStateOf<VpnProfile?>(null) }
    // An .ovpn file picked from disk that waits for its name, username and password before it is
    // imported.
    var ovpnPending by remember { mutableStateOf<ConfigArchive.Entry?>(null) }
    // The add form currently open; only one can be open at a time, because a single value selects
    // it.
    var dialog by remember { mutableStateOf(AddDialog.None) }

    // Tabs 0 and 1 give indices -2 and -1, for which getOrNull returns null, so group is non-null
    // only on a subscription tab. With groupIndex 3, group is subs[1]; if that subscription is
    // removed, the index falls out of range and group becomes null.
    val group = subs.getOrNull(groupIndex.intValue - 2)
    // Keyed on group, so it runs whenever the chosen subscription changes; when a subscription tab
    // no longer has a subscription behind it, the screen falls back to the All tab.
    LaunchedEffect(group) { if (group == null && groupIndex.intValue >= 2) groupIndex.intValue = 0 }
    // Both the group and the search conditions must hold. For example, on the Manual tab with
    // needle " fra ", a hand-added server named "Frankfurt 2" is kept, while a subscription server
    // of the same name is not.
    val visible = profiles.filter { p ->
        when (groupIndex.intValue) {
            0 -> true
            // Servers added by hand carry no subscription id; the tab counts below map that null
            // id to the empty key.
            1 -> p.subscriptionId == null
            else -> p.subscriptionId == group?.id
        } && (needle.isBlank() || p.name.contains(needle.trim(), true) || p.address.contains(needle.trim(), true))
    }
    // The order shown while dragging; one state (the rows keep it) that follows the visible list.
    val order = remember { mutableStateOf(visible) }
    // Whenever the filtered list changes (new profiles, another tab, another search), the drag
    // order is reset to it. Any drag that has not yet been saved on drop is therefore discarded.
    LaunchedEffect(visible) { order.value = visible }
    // The reorder state has to wrap the same grid state that the grid below uses, so that drag
    // indices match grid positions.
    val gridState = rememberLazyGridState()
    // Only the local order moves while dragging. The grid holds nothing but server items, so grid
    // indices are list indices: with [A, B, C] and a move from 0 to 2, removeAt(0) leaves [B, C],
    // and add(2, A) gives [B, C, A].
    val reorderState = rememberReorderableLazyGridState(gridState) { from, to ->
        order.value = order.value.toMutableList().apply { add(to.index, removeAt(from.index)) }
    }
    // Captured once, at the first composition, and handed to every grid item as the shared
    // starting time of the entrance animation.
    val entranceStart = remember { currentTimeMillis() }
    val autoTest = settings.autoTestAfterUpdate

    // The tab's content padding is applied to the whole column, so the header, the tabs and the
    // grid all stay clear of it.
    Column(modifier.fillMaxSize().padding(contentPadding)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes all spare width, which pushes the spinner and the menu button to the
            // end of the row.
            Text(stringResource(Res.string.nav_servers), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            // One spinner covers two kinds of work: a running ping test or an update of all
            // subscriptions.
            if (testing != null || updatingAll.value) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            // The box anchors the dropdown to the menu button.
            androidx.compose.foundation.layout.Box {
                IconButton(OpenMenuAction(menuOpen)) {
                    Icon(painterResource(Res.drawable.ic_more_vert), stringResource(Res.string.servers_actions))
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = CloseMenuAction(menuOpen),
                    shape = zedMenuShape(MaterialTheme.shapes.large),
                    containerColor = zedMenuContainer(),
                ) {
                    // Every item calls close first, so the menu is gone before any dialog, picker
                    // or toast appears.
                    val close = CloseMenuAction(menuOpen)
                    ZedMenuItem("Paste from clipboard", null, null, {
                        close()
                        // The clipboard is read at the moment of the click, outside the coroutine;
                        // a clipboard without text imports an empty string, and the outcome is
                        // reported by toast.
                        val text = platform.readClipboard()
                        scope.launch { toastPasted(scope, platform, importFromClipboard(repository, text.orEmpty())) }
                    })
                    ZedMenuItem("Import from file", null, GlassIcons.server, {
                        close()
                        // An .ovpn file is not imported right away: the callback stores it in
                        // ovpnPending, which opens the dialog that asks for its name and
                        // credentials.
                        scope.launch { importFile(scope, repository, platform) { ovpnPending = it } }
                    })
                    ZedMenuItem("Scan QR image", null, null, {
                        close()
                        scope.launch {
                            // A cancelled picker ends the action quietly. A picked file that is
                            // not an image or holds no QR code leads to the "No QR code found"
                            // toast instead.
                            val file = platform.pickFileBytes() ?: return@launch
                            val text = decodeQr(file.bytes)
                            if (text == null) platform.toast("No QR code found")
                            else toastPasted(scope, platform, importScanned(repository, text))
                        }
                    })
                    // The form items only choose which dialog opens; the saving happens in that
                    // dialog's callback further down.
                    ZedMenuItem("Add subscription", null, GlassIcons.sync, { close(); dialog = AddDialog.Subscription })
                    ZedMenuItem("sing-box server", null, null, { close(); dialog = AddDialog.SingBox })
                    ZedMenuItem("IKEv2 server", null, null, { close(); dialog = AddDialog.Ikev2 })
                    ZedMenuItem("Cloudflare WARP", null, GlassIcons.cloud, { close(); dialog = AddDialog.Warp })
                    ZedMenuDivider()
                    ZedMenuItem("Test TCP ping", null, GlassIcons.bolt, {
                        close()
                        // Tests exactly the servers shown right now, in the current drag order, so
                        // a filtered tab or an active search limits the test to those servers.
                        pingAllTcp(scope, repository, order.value, settings.realPingConcurrency, settings.detectServerLocation)
                    }, enabled = testing == null)
                    ZedMenuItem("Test real delay", null, GlassIcons.speed, {
                        close()
                        // Like the TCP test, this runs over the shown servers only; both test
                        // items are disabled while any test is running.
                        startRealDelay(repository, order.value, settings)
                    }, enabled = testing == null)
                    ZedMenuItem("Sort by ping", null, null, {
                        close()
                        // Fastest first, then untested, then failed (the repository's test-result order).
                        repository.reorder(order.value.sortedBy { p -> p.lastPingMs.let { if (it == null) Int.MAX_VALUE - 1 else if (it <= 0) Int.MAX_VALUE else it } }.map { it.id })
                    })
                    ZedMenuItem("Delete invalid", null, null, {
                        close()
                        // The invalid servers are counted first; nothing is deleted until the user
                        // confirms that count in the dialog.
                        scope.launch { refreshInvalidCount(repository, confirmDeleteInvalid) }
                    }, destructive = true)
                    ZedMenuDivider()
                    ZedMenuItem(stringResource(Res.string.subs_update), null, GlassIcons.refresh, {
                        close()
                        updatingAll.value = true
                        scope.launch {
                            // Every subscription is updated, and the test and cleanup preferences
                            // from settings are passed along with the updatingAll state.
                            updateSubscriptionsAndTest(repository, autoTest, updatingAll, scope, platform,
                                settings.autoRemoveInvalidAfterTest, settings.autoSortAfterTest,
                                settings.realPingConcurrency, settings.delayTestUrl, settings.detectServerLocation)
                        }
                    }, enabled = !updatingAll.value)
                    ZedMenuItem(stringResource(Res.string.subs_title), null, GlassIcons.pencil, { close(); showSubs.value = true })
                }
            }
        }
        // Each keystroke changes the needle, which refilters the list and, through the effect
        // above, resets the drag order.
        OutlinedTextField(
            needle, { needle = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Search") }, singleLine = true,
        )
        // Group tabs: the two fixed tabs, then one per subscription (long press: its menu).
        val counts = profiles.groupingBy { it.subscriptionId.orEmpty() }.eachCount()
        val groupItem = ServersGroupItem(
            subs, counts, groupIndex, scope, repository, platform, autoTest,
            settings.autoRemoveInvalidAfterTest, settings.autoSortAfterTest, settings.realPingConcurrency,
            settings.delayTestUrl, settings.detectServerLocation, updatingSubId, showSubs,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The fixed tabs have no long-press action, which is why they get an empty lambda. The
            // All count is simply the number of profiles.
            item { GroupTab("All", profiles.size, groupIndex.intValue == 0, { groupIndex.intValue = 0 }, {}) }
            // Manual servers are counted under the empty key, since the grouping maps each null
            // subscription id to "" with orEmpty.
            item { GroupTab("Manual", counts[""] ?: 0, groupIndex.intValue == 1, { groupIndex.intValue = 1 }, {}) }
            // Keying the tabs by subscription id lets a tab keep its identity when subscriptions
            // are added or removed ahead of it.
            items(subs.size, key = { subs[it].id }) { index -> groupItem(this, index) }
        }
        // Shown only on a subscription tab. The count comes from the same grouping as the tabs, so
        // it is 0 for a subscription that has no servers.
        if (group != null) ProviderCard(group, counts[group.id] ?: 0, updatingSubId.value == group.id, platform,
            onUpdate = {
                updateSubscription(scope, updatingSubId, repository, platform, autoTest,
                    settings.autoRemoveInvalidAfterTest, settings.autoSortAfterTest, settings.realPingConcurrency,
                    settings.delayTestUrl, settings.detectServerLocation, group)
            },
            onManage = { showSubs.value = true },
        )
        // The grid box takes all the height left below the header, the tabs and the provider card.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // At a width of 720 dp or more the grid uses two columns: an 800 dp wide area gets
            // two, a 600 dp one gets one.
            val twoColumns = maxWidth >= 720.dp
            // The row actions are built once per layout pass. Share and QR do nothing for a server
            // with a blank link; share copies the link and then toasts.
            val callbacks = ServerRowCallbacks(
                twoColumns = twoColumns,
                activeId = activeId,
                onSelect = { repository.setActive(it.id) },
                onPingTcp = { p -> scope.launch { pingTcpAndSave(repository, p, settings.detectServerLocation) } },
                onPingReal = { p ->
                    scope.launch { pingRealAndSave(repository, p, settings.delayTestUrl, settings.detectServerLocation) }
                },
                onRename = { renameTarget = it },
                onShare = { p -> p.link.takeIf { it.isNotBlank() }?.let { platform.copyToClipboard(it); toastCopied(scope, platform) } },
                onQr = { p -> p.link.takeIf { it.isNotBlank() }?.let { qrTarget = p.name to it } },
                onResolvers = { resolversTarget = it },
                onDelete = { deleteTarget = it },
            )
            // The order is read once into shown, so the item count, the keys and each item's
            // profile all come from the same snapshot.
            val shown = order.value
            val gridItem = ServersGridItem(
                shown, reorderState, entranceStart, settings.animationsEnabled, twoColumns, needle.trim(),
                repository, selecting, order, callbacks, shown,
            )
            LazyVerticalGrid(
                GridCells.Fixed(if (twoColumns) 2 else 1),
                Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(if (twoColumns || !Glass.active) 8.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Stable keys by profile id let the reorder library track a card while it moves; a
                // duplicate id would break the grid's keys.
                items(shown.size, key = { shown[it].id }) { index -> gridItem(this, index) }
            }
        }
    }

    confirmDeleteInvalid.value?.let { count ->
        ConfirmDialog("Delete $count invalid servers?", onDismiss = { confirmDeleteInvalid.value = null }) {
            confirmDeleteInvalid.value = null
            scope.launch { RemovedCountToast(repository, scope, platform)() }
        }
    }
    deleteTarget?.let { p ->
        ConfirmDialog("Delete ${p.name}?", onDismiss = { deleteTarget = null }) {
            deleteTarget = null
            // The confirmation is cleared before the profile is deleted, so the dialog does not
            // outlive its target.
            repository.deleteProfile(p.id)
        }
    }
    renameTarget?.let { p ->
        TextDialog("Rename", listOf("Name" to p.name), onDismiss = { renameTarget = null }) { (name) ->
            renameTarget = null
            // The new name is trimmed before it is saved; no other check is made on it here.
            repository.renameProfile(p.id, name.trim())
        }
    }
    resolversTarget?.let { p -> ResolversDialog(repository, p) { resolversTarget = null } }
    qrTarget?.let { (name, link) ->
        QrDialog(name, link, onCopy = { platform.copyToClipboard(link); toastCopied(scope, platform) }) { qrTarget = null }
    }
    ovpnPending?.let { entry ->
        TextDialog("OpenVPN profile", listOf("Name" to entry.baseName, "Username" to "", "Password" to ""),
            onDismiss = { ovpnPending = null }) { (name, user, pass) ->
            ovpnPending = null
            // The name and username are trimmed, while the password is passed as typed, so leading
            // or trailing spaces stay part of it.
            scope.launch { importOvpnProfile(repository, entry.text, name.trim(), user.trim(), pass, platform, scope) }
        }
    }
    when (dialog) {
        AddDialog.None -> {}
        AddDialog.Subscription -> TextDialog("Add subscription", listOf("Name" to "", "URL" to ""),
            onDismiss = { dialog = AddDialog.None }) { (name, url) ->
            dialog = AddDialog.None
            // A new subscription is fetched as soon as it has been added, with the same test and
            // cleanup preferences as a manual update.
            val sub = repository.addSubscription(name.trim(), url.trim())
            updateSubscription(scope, updatingSubId, repository, platform, autoTest,
                settings.autoRemoveInvalidAfterTest, settings.autoSortAfterTest, settings.realPingConcurrency,
                settings.delayTestUrl, settings.detectServerLocation, sub)
        }
        AddDialog.SingBox -> SingBoxServerSheet(onDismiss = { dialog = AddDialog.None }) { link ->
            dialog = AddDialog.None
            // The sing-box form hands back a share link, which goes through the same pasted-text
            // import and toast as the clipboard.
            scope.launch { toastPasted(scope, platform, repository.importPasted(link)) }
        }
        AddDialog.Ikev2 -> Ikev2Sheet(onDismiss = { dialog = AddDialog.None }) { name, profile ->
            dialog = AddDialog.None
            repository.addIkev2(name, profile)
            // An IKEv2 server is added directly as one profile, so the toast always reports a
            // count of 1.
            toastRes(scope, platform, Res.string.servers_imported, 1)
        }
        AddDialog.Warp -> WarpDialog(onDismiss = { dialog = AddDialog.None }) { link ->
            dialog = AddDialog.None
            scope.launch { toastPasted(scope, platform, repository.importPasted(link)) }
        }
    }
    // The subscriptions sheet is composed only while showSubs is true, and it closes itself by
    // clearing that flag.
    if (showSubs.value) SubscriptionsSheet(repository, settings, onDismiss = { showSubs.value = false })
}

/**
 * One server card of the grid: the reorderable item (entrance, long-press drag that saves the new
 * order on drop) drawing the row through [card].
 */
@Composable
internal fun ReorderableCollectionItemScope.ServersItemCard(
    index: Int, entranceStart: Long, springIn: Boolean, twoColumns: Boolean, needle: String,
    repository: ConfigRepository, selecting: MutableState<Boolean>, order: MutableState<List<VpnProfile>>,
    card: ServerRowCallbacks, item: VpnProfile, visibleOrder: List<VpnProfile>,
) = ReorderableServerItem(index, entranceStart, springIn, twoColumns, needle, repository, selecting, order,
    { p, position, count -> card(p, position, count) }, item, visibleOrder)(this, false)

/** Which add form is open. */
private enum class AddDialog { None, Subscription, SingBox, Ikev2, Warp }

/**
 * What a server card does and knows beyond its profile: which server is active and the row's
 * actions. Invoked as the card of a grid item, it draws the row in the active design's look.
 */
internal class ServerRowCallbacks(
    private val twoColumns: Boolean,
    private val activeId: String?,
    private val onSelect: (VpnProfile) -> Unit,
    private val onPingTcp: (VpnProfile) -> Unit,
    private val onPingReal: (VpnProfile) -> Unit,
    private val onRename: (VpnProfile) -> Unit,
    private val onShare: (VpnProfile) -> Unit,
    private val onQr: (VpnProfile) -> Unit,
    private val onResolvers: (VpnProfile) -> Unit,
    private val onDelete: (VpnProfile) -> Unit,
) {
    /**
     * Called for each grid card with the card's position and the total count; the Bento look uses
     * both to shape the row's corners.
     */
    @Composable
    operator fun invoke(p: VpnProfile, position: Int, count: Int) {
        val country = ProfileCountry.of(p)
        val active = p.id == activeId
        // A single menu is built here and shared by all three designs. Each entry dismisses the
        // menu first and then runs its action for this profile.
        val menu: @Composable ColumnScope.(() -> Unit) -> Unit = { dismiss ->
            ZedMenuItem("TCP ping", null, GlassIcons.bolt, { dismiss(); onPingTcp(p) })
            ZedMenuItem("Real delay", null, GlassIcons.speed, { dismiss(); onPingReal(p) })
            ZedMenuItem("Rename", null, GlassIcons.pencil, { dismiss(); onRename(p) })
            ZedMenuItem("Copy share link", null, null, { dismiss(); onShare(p) })
            ZedMenuItem("Show QR code", null, null, { dismiss(); onQr(p) })
            ZedMenuItem("DNS resolvers", null, GlassIcons.globe, { dismiss(); onResolvers(p) })
            ZedMenuItem("Delete", null, null, { dismiss(); onDelete(p) }, destructive = true)
        }
        when {
            Glass.active -> GlassServerRow(
                p.name, p.transportLabel, country, p.lastPingMs, active, false, false, position, count,
                twoColumns = twoColumns, onClick = { onSelect(p) }, menu = menu,
            )
            // The Bento row expects the menu as a two-argument function, so it is wrapped to call
            // the same menu with the column scope and the dismiss action.
            Bento.active -> BentoServerRow(
                p.name, p.transportLabel, country, p.lastPingMs, true, active, false, false,
                BentoShapes.row(position, count), { onSelect(p) }, menu = { scope, dismiss -> menu(scope, dismiss) },
            )
            else -> MaterialServerRow(p, country, active, { onSelect(p) }, menu)
        }
    }
}

/** The server row of the Material designs: name, protocol, ping, active mark and ⋮ menu. */
@Composable
private fun MaterialServerRow(
    p: VpnProfile, country: String?, active: Boolean, onClick: () -> Unit,
    menu: @Composable ColumnScope.(() -> Unit) -> Unit,
) {
    // Each Material row keeps its own menu state, so opening one row's menu leaves the other rows
    // untouched.
    var open by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        color = if (active) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The flag is drawn only when the server's country is known.
            if (country != null) FlagBadge(country, 24.dp, Modifier.padding(end = 12.dp))
            Column(Modifier.weight(1f)) {
                Text(p.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(p.transportLabel, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            // No ping text appears until the server has been tested. A positive value is shown in
            // milliseconds, and zero or less is shown as a dash, the same failed case that sorts
            // last.
            p.lastPingMs?.let { Text(if (it > 0) "$it ms" else "—", style = MaterialTheme.typography.labelLarge) }
            if (active) Text(stringResource(Res.string.config_active), Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            androidx.compose.foundation.layout.Box {
                IconButton({ open = true }) {
                    Icon(painterResource(Res.drawable.ic_more_vert), stringResource(Res.string.servers_actions))
                }
                // Each menu item gets a dismiss action that simply closes this row's dropdown.
                DropdownMenu(open, { open = false }) { menu { open = false } }
            }
        }
    }
}

/** The provider card of the chosen subscription, in the active design's look. */
@Composable
private fun ProviderCard(
    sub: Subscription, count: Int, updating: Boolean, platform: Platform, onUpdate: () -> Unit, onManage: () -> Unit,
) {
    // The "updated ago" text is computed from the subscription's last update; when it is null, the
    // Material card leaves it out of the summary line.
    val ago = bentoUpdatedAgo(sub.lastUpdated)
    val mod = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
    when {
        Glass.active -> GlassProviderCard(sub, count, ago, updating, true, onUpdate, onManage, platform::openUri, mod)
        Bento.active -> BentoProviderCard(sub, count, ago, updating, onUpdate, onManage, platform::openUri, mod)
        else -> Surface(mod.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
            Column(Modifier.padding(top = 8.dp)) {
                Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank or missing provider title falls back to the name the user gave
                        // the subscription.
                        Text(sub.title?.takeIf { it.isNotBlank() } ?: sub.name, style = MaterialTheme.typography.titleMedium)
                        // For example, 12 servers and an age text give "12 servers · " followed by
                        // that text; without an age it shows only "12 servers".
                        Text(listOfNotNull("$count servers", ago).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                    // While this subscription is updating, the spinner replaces the Update button,
                    // so no second update can be started from this card.
                    if (updating) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else TextButton(onUpdate) { Text(stringResource(Res.string.subs_update)) }
                    TextButton(onManage) { Text(stringResource(Res.string.subs_title)) }
                }
                SubscriptionUsage(sub, platform::openUri)
            }
        }
    }
}

/**
 * The DNS resolvers a server uses (one per line): typed, scanned (the DNS scanner in pick mode) or
 * the device's own; OK saves them to the server.
 */
@Composable
private fun ResolversDialog(repository: ConfigRepository, p: VpnProfile, onDismiss: () -> Unit) {
    // The text is seeded from the server's saved resolvers, one per line, and only the OK button
    // writes it back.
    var text by remember { mutableStateOf(p.resolvers.joinToString("\n")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                repository.useResolvers(p.id, text.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() })
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text("DNS resolvers") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text, { text = it }, label = { Text("Resolvers") }, minLines = 3)
                // The scan tools read the current text and replace it through the callback; the
                // result is saved only when the user taps OK.
                ResolverScanTools(repository, domain = "", recordType = "A", current = text, profile = { p }) { text = it }
            }
        },
    )
}

/** A yes/no question; [onConfirm] runs on Delete. */
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm button is always labelled Delete, so this dialog serves only deletions.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text("Delete") } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        text = { Text(text) },
    )
}

/** A dialog with one text field per (label, initial value); OK hands back the values in order. */
@Composable
internal fun TextDialog(
    title: String, fields: List<Pair<String, String>>, onDismiss: () -> Unit, onDone: (List<String>) -> Unit,
) {
    // The field states are remembered without a key, so they take the initial values only when the
    // dialog enters the composition. Each open starts fresh, because the callers remove the dialog
    // from the composition when it is closed.
    val values = remember { fields.map { mutableStateOf(it.second) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDone(values.map { it.value }) }) { Text("OK") } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Field i is bound to values[i], which keeps the values handed to onDone in the
                // same order as fields.
                fields.forEachIndexed { i, (label, _) ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
    )
}

/** Toasts the outcome of a paste/scan/file import: the imported count or the failure. */
private fun toastPasted(scope: CoroutineScope, platform: Platform, result: Result<ConfigRepository.PastedImport>) {
    // On success the toast reports the number of imported servers; any failure goes to the shared
    // import-failure toast.
    result.onSuccess { toastRes(scope, platform, Res.string.servers_imported, it.servers) }
        .onFailure { toastImportFailure(scope, platform, it) }
}

private fun toastCopied(scope: CoroutineScope, platform: Platform) {
    // getString suspends, so the localized "copied" text is resolved inside a coroutine before it
    // is shown.
    scope.launch { platform.toast(getString(Res.string.copied)) }
}

/**
 * Imports a picked file: a ZIP archive through the archive import (its .ovpn entries are imported
 * with the archive), an .ovpn profile through [askOvpn] (name, user and password first), anything
 * else as pasted text.
 */
private suspend fun importFile(
    scope: CoroutineScope, repository: ConfigRepository, platform: Platform, askOvpn: (ConfigArchive.Entry) -> Unit,
) {
    // A cancelled picker returns without any toast.
    val file = platform.pickFileBytes() ?: return
    when {
        // A ZIP is recognised by its bytes and checked before the file name, so a ZIP archive
        // named .ovpn still goes through the archive import.
        ConfigArchive.isZip(file.bytes) -> {
            val result = runArchiveImport(repository, ConfigArchive.entries(file.bytes))
            // The toast counts the plain servers and the OpenVPN profiles of the archive together.
            toastRes(scope, platform, Res.string.servers_imported, result.servers + result.ovpn)
        }
        // The file's bytes are decoded as UTF-8 text.
        file.name.endsWith(".ovpn", ignoreCase = true) -> askOvpn(ConfigArchive.Entry(file.name, file.bytes.decodeToString()))
        else -> toastPasted(scope, platform, importPastedFile(repository, file.bytes.decodeToString()))
    }
}

/** TCP-pings [list] with at most [concurrency] probes at once, saving each result. */
private fun pingAllTcp(
    scope: CoroutineScope, repository: ConfigRepository, list: List<VpnProfile>, concurrency: Int, detect: Boolean,
) {
    // A kotlinx Semaphore needs at least one permit, so a concurrency setting of 0 or below runs
    // the probes one at a time.
    val gate = Semaphore(concurrency.coerceAtLeast(1))
    // One coroutine is launched per server at once, and the permits limit how many probes run
    // together: 50 servers with a concurrency of 8 probe 8 at a time, and each result is saved as
    // soon as it arrives.
    list.forEach { p -> scope.launch { gate.withPermit { pingTcpAndSave(repository, p, detect) } } }
}

/** Measures the real delay of [list] through the core with the ping coordinator. */
private fun startRealDelay(repository: ConfigRepository, list: List<VpnProfile>, settings: AppSettings) {
    // The coordinator runs the test itself; through the repository hooks passed here it clears the
    // listed servers' old pings, stores each ping and country, and flushes the profiles at the
    // end.
    PingCoordinator.start(
        profiles = list,
        mtuProbe = false,
        concurrency = settings.realPingConcurrency,
        delayUrl = settings.delayTestUrl,
        chainConfig = PingMenuChainProbeA(repository),
        prepare = { ids -> repository.clearPings(ids, false) },
        detectCountry = settings.detectServerLocation,
        sink = { id, ping, country -> repository.setPing(id, ping, country) },
        finish = { repository.flushProfiles() },
        after = {},
    )
}
