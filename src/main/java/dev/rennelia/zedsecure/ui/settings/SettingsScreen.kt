/*
 * The Settings tab. SettingsScreen is the router: it keeps the open SettingsPage, shows the page
 * that has code for it inside a shared-element transition (LocalArtTransition) and hands every page
 * but the hub a page-back that returns to the hub. Pages that stand only as a name in SettingsPage
 * are never opened. The hub (Root) lists the entries in the current design: glass rows, the Bento
 * tile board, or settings rows, then the backup actions and the advanced rows. The appearance page
 * (Ui) gathers the design, colour, theme and look pickers. Every change goes through onUpdate, a
 * transform of the stored AppSettings.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.platform.AppInfo
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ColorContrast
import dev.rennelia.zedsecure.domain.model.ThemeMode
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.app_name
import dev.rennelia.zedsecure.shared.resources.auto_how_body
import dev.rennelia.zedsecure.shared.resources.auto_how_title
import dev.rennelia.zedsecure.shared.resources.dns_protocols_about_body
import dev.rennelia.zedsecure.shared.resources.dns_protocols_about_title
import dev.rennelia.zedsecure.shared.resources.about_version
import dev.rennelia.zedsecure.shared.resources.ic_fill_power
import dev.rennelia.zedsecure.shared.resources.nav_routing
import dev.rennelia.zedsecure.shared.resources.nav_settings
import dev.rennelia.zedsecure.shared.resources.nav_style_title
import dev.rennelia.zedsecure.shared.resources.map_title
import dev.rennelia.zedsecure.shared.resources.settings_about
import dev.rennelia.zedsecure.shared.resources.title_speedtest
import dev.rennelia.zedsecure.shared.resources.settings_theme_dark
import dev.rennelia.zedsecure.shared.resources.settings_theme_light
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoHubEntry
import dev.rennelia.zedsecure.ui.bento.BentoLookSection
import dev.rennelia.zedsecure.ui.bento.BentoTileBoard
import dev.rennelia.zedsecure.ui.components.localPageBack
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.glass.GlassAppearanceSection
import dev.rennelia.zedsecure.ui.glass.GlassBusy
import dev.rennelia.zedsecure.ui.glass.GlassGroup
import dev.rennelia.zedsecure.ui.glass.GlassLookRows
import dev.rennelia.zedsecure.ui.glass.GlassLookSection
import dev.rennelia.zedsecure.ui.glass.GlassRow
import dev.rennelia.zedsecure.ui.glass.LocalGlassSearch
import dev.rennelia.zedsecure.ui.map.MapScreen
import dev.rennelia.zedsecure.ui.platform.AdminAccess
import dev.rennelia.zedsecure.ui.platform.BackHandler
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.onboarding.Tour
import dev.rennelia.zedsecure.ui.speedtest.SpeedTestScreen
import dev.rennelia.zedsecure.ui.theme.accentPresets
import dev.rennelia.zedsecure.ui.update.UpdatePage
import dev.rennelia.zedsecure.ui.theme.argbLongToColor
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The Settings tab: the hub and the pages it opens.
 *
 * [settings] is the stored settings; [onUpdate] applies a transform to them and stores the result.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    repository: ConfigRepository,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    // Starts on the hub. rememberSaveable keeps the open page when the screen's state is
    // recreated, so a rotation or restore reopens the same page instead of the hub.
    var page by rememberSaveable { mutableStateOf(SettingsPage.Root) }
    // Remembered once so the same lambda goes to localPageBack on every composition. It only
    // resets page to Root and leaves updateShown alone; the BackHandler above closes the update
    // page first and calls this only when no update page is showing.
    val back = remember { { page = SettingsPage.Root } }
    // The update check is no SettingsPage; the hub's Update entry shows it over the hub.
    var updateShown by rememberSaveable { mutableStateOf(false) }
    // Escape (the desktop's back) leaves a page for the hub.
    BackHandler(enabled = updateShown || page != SettingsPage.Root) { if (updateShown) updateShown = false else back() }
    // The update page replaces the whole tab, and the early return skips the
    // SharedTransitionLayout. page is not touched, so when its page-back sets updateShown to
    // false, the hub comes back as it was. updateShown is saveable too, so the update page also
    // survives recreation.
    if (updateShown) {
        CompositionLocalProvider(localPageBack provides { updateShown = false }) { UpdatePage(contentPadding, modifier.fillMaxSize()) }
        return
    }
    // SharedTransitionLayout supplies the scope for shared-element art. AnimatedContent keyed on
    // page cross-fades from the old page to the new one whenever page changes.
    SharedTransitionLayout(modifier.fillMaxSize()) {
        // During a fade, both the leaving and the entering page are composed, so everything inside
        // uses shown (the page this slot draws) rather than page. The hub's own slot gets a null
        // page-back through takeIf, while every other page gets back.
        AnimatedContent(page, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "settings-page") { shown ->
            CompositionLocalProvider(
                LocalArtTransition provides ArtTransition(this@SharedTransitionLayout, this),
                localPageBack provides back.takeIf { shown != SettingsPage.Root },
            ) {
                // The caller's modifier already sizes the SharedTransitionLayout, so each page
                // gets a fresh fillMaxSize modifier. Passing the outer one again would apply its
                // padding or other effects a second time.
                val pageModifier = Modifier.fillMaxSize()
                when (shown) {
                    SettingsPage.Ui -> AppearancePage(settings, onUpdate, contentPadding, pageModifier)
                    SettingsPage.NavBar -> NavBarSettingsPage(settings, contentPadding, pageModifier, onUpdate)
                    SettingsPage.Routing -> RoutingPage(settings, onUpdate, repository, contentPadding, pageModifier)
                    SettingsPage.DnsScanner -> DnsScannerPage(contentPadding, pageModifier, repository)
                    SettingsPage.SpeedTest -> SpeedTestScreen(contentPadding, pageModifier)
                    // The map gets reduceMotion as the inverse of animationsEnabled, plus the
                    // saved origin. When it reports a real location, the code and label are
                    // written into settings, so the next time the map opens it starts from them.
                    SettingsPage.Map -> MapScreen(
                        contentPadding, pageModifier, reduceMotion = !settings.animationsEnabled,
                        savedOriginCode = settings.mapOriginCode, savedOriginLabel = settings.mapOriginLabel,
                        onRealLocation = { code, label -> onUpdate { it.copy(mapOriginCode = code, mapOriginLabel = label) } },
                    )
                    SettingsPage.Support -> SupportPage(contentPadding, pageModifier)
                    SettingsPage.About -> AboutPage(contentPadding, pageModifier)
                    // The other pages stand only as names; the hub never opens them.
                    else -> SettingsHub(settings, onUpdate, repository, contentPadding, pageModifier, { updateShown = true }) { page = it }
                }
            }
        }
    }
}

/** One hub entry, whatever the design draws it as; [action] replaces opening [page] for the entries that are no page. */
private class HubItem(
    val page: SettingsPage,
    val title: String,
    val value: String?,
    val art: SettingsArt,
    val words: List<String>,
    val action: (() -> Unit)? = null,
)

/** The hub: the hero, the page entries, the backup actions and the advanced rows. */
@Composable
private fun SettingsHub(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    repository: ConfigRepository,
    contentPadding: PaddingValues,
    modifier: Modifier,
    showUpdate: () -> Unit,
    openPage: (SettingsPage) -> Unit,
) {
    /**
     * The elvis only reaches openPage when action is null, because a present action's invoke
     * returns Unit, which is not null. The Update and Tour items carry SettingsPage.Root together
     * with an action, so their page is never opened. Without the action, opening Root would simply
     * show the hub again.
     */
    val open = { item: HubItem -> item.action?.invoke() ?: openPage(item.page) }
    /**
     * Rebuilt on each composition, so values such as the nav tabs summary and the routing mode
     * stay current. The Routing value is routingMode.name, the enum constant exactly as written in
     * code. The words lists only feed the glass search filter and the Bento entries. The settings
     * rows design uses just the title and value.
     */
    val items = listOf(
        HubItem(SettingsPage.Ui, "Appearance", null, SettingsArts.appearance, listOf("theme", "design", "colour", "accent", "dark")),
        HubItem(SettingsPage.NavBar, stringResource(Res.string.nav_style_title), navTabsSummary(settings), SettingsArts.mode, listOf("tabs", "dock", "bar")),
        HubItem(SettingsPage.Routing, stringResource(Res.string.nav_routing), settings.routingMode.name, SettingsArts.routing, listOf("rules", "geo", "bypass")),
        HubItem(SettingsPage.DnsScanner, "DNS scanner", null, SettingsArts.dns, listOf("resolver", "dns", "scan")),
        HubItem(SettingsPage.SpeedTest, stringResource(Res.string.title_speedtest), null, SettingsArts.speedTest, listOf("speed", "download", "upload")),
        HubItem(SettingsPage.Map, stringResource(Res.string.map_title), null, SettingsArts.map, listOf("map", "location", "exit")),
        HubItem(SettingsPage.Root, "Update", null, SettingsArts.update, listOf("update", "version", "download"), showUpdate),
        HubItem(SettingsPage.Root, "Tour", null, SettingsArts.tour, listOf("tour", "help", "onboarding"), Tour::start),
        HubItem(SettingsPage.Support, "Support", null, SettingsArts.support, listOf("donate", "help")),
        HubItem(SettingsPage.About, stringResource(Res.string.settings_about), null, SettingsArts.about, listOf("version", "license", "source")),
    )
    val title = stringResource(Res.string.nav_settings)
    /**
     * The tagline formats the about_version resource with AppInfo.versionName.
     */
    val tagline = stringResource(Res.string.about_version, AppInfo.versionName)
    when {
        Glass.active -> {
            // The glass tab bar's search filters the rows by title and search words.
            val query = LocalGlassSearch.current?.query.orEmpty().trim()
            // Case-insensitive substring match against the item's search words plus its title.
            // Example: "dark" matches only Appearance, through its words. "down" matches Speed
            // test and Update, both through "download". "dns" matches DNS scanner by both title
            // and word.
            val entries = items.map { GlassEntry(it.title, it.value, it.art, it.words) { open(it) } }
                .filter { e -> query.isEmpty() || (e.words + e.title).any { it.contains(query, ignoreCase = true) } }
            // Under glass, the filtered rows sit in one GlassGroup. HubTools always follows,
            // whatever the query is, so the backup and advanced rows are never filtered out.
            SettingsPageScaffold(contentPadding = contentPadding, modifier = modifier) {
                SettingsHero(title, tagline, !settings.animationsEnabled)
                GlassGroup {
                    entries.forEach { e ->
                        GlassRow(
                            title = e.title,
                            value = e.value,
                            leadingSlot = { ArtBadge(e.art, size = 30.dp) },
                            trailingSlot = if (e.busy) ({ GlassBusy() }) else null,
                            chevron = true,
                            onClick = e.onClick,
                        )
                    }
                }
                HubTools(settings, onUpdate, repository)
            }
        }
        Bento.active -> {
            // The board scrolls the page at its edges while a tile is dragged, so the page owns the scroll.
            val scroll = rememberScrollState()
            // verticalScroll comes before padding, so contentPadding is applied inside the
            // scrolling content. The first and last entries can therefore scroll clear of whatever
            // the padding leaves room for.
            Column(modifier.verticalScroll(scroll).padding(contentPadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingsHero(title, tagline, !settings.animationsEnabled)
                BentoTileBoard(
                    entries = items.map { BentoHubEntry(it.art.key, it.title, it.value.orEmpty(), it.art, it.words) { open(it) } },
                    tiles = settings.bento.tiles,
                    onTiles = { raw -> onUpdate { it.copy(bento = it.bento.copy(tiles = raw)) } },
                    scroll = scroll,
                )
                HubTools(settings, onUpdate, repository)
            }
        }
        else -> SettingsPageScaffold(contentPadding = contentPadding, modifier = modifier) {
            // The default design lists every item, unfiltered, as a menu row with its value as the
            // subtitle.
            SettingsHero(title, tagline, !settings.animationsEnabled)
            SettingsGroup {
                items.forEach { SettingsMenuRow(title = it.title, subtitle = it.value, leading = it.art, onClick = { open(it) }) }
            }
            HubTools(settings, onUpdate, repository)
        }
    }
}

/** The backup actions and the advanced rows under the hub entries. */
@Composable
private fun HubTools(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit, repository: ConfigRepository) {
    val platform = LocalPlatform.current
    // Tied to this composition, so a save or import still running is cancelled if HubTools leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Both import helpers get the same failure and success texts, so a restore and a settings-only
    // import report in the same words.
    val invalid = "Not a ZedSecure backup or settings file"
    val imported = "Settings imported"
    SettingsGroup(title = "Backup") {
        // Saving takes the settings as they were in this composition. Restoring also gets the
        // repository, while the settings-only import receives none and gets onUpdate to apply what
        // it reads.
        SettingsActionRow("Save a backup file") { scope.launch { saveBackup(platform, settings, repository) } }
        SettingsActionRow("Restore a backup") { scope.launch { importSettingsBackup(platform, invalid, onUpdate, imported, repository) } }
        SettingsActionRow("Import settings only") { scope.launch { importSettingsOnly(platform, invalid, onUpdate, imported) } }
    }
    // One AdminAccess per composition. remembered copies its flag only at first composition and is
    // not read from access again. That is why toggleAdminAccess is handed the MutableState itself
    // to write the outcome.
    val access = remember { AdminAccess() }
    val remembered = remember { mutableStateOf(access.remembered) }
    val busy = remember { mutableStateOf(false) }
    var excluding by remember { mutableStateOf(false) }
    SettingsGroup(title = "Advanced") {
        Box {
            SettingsSwitchRow("Remember admin access", "Ask once for the rights the tunnel needs", remembered.value) { on ->
                busy.value = true
                scope.launch { toggleAdminAccess(access, on, remembered, busy, platform, "Admin access failed") }
            }
            // Overlaid on the switch row, 72dp in from the end edge, in the glass or plain style
            // to match the design.
            if (busy.value) Box(Modifier.align(Alignment.CenterEnd).padding(end = 72.dp)) { if (Glass.active) GlassBusy() else SettingsBusyIndicator() }
        }
        // Keyed on platform, so the acceleration check runs once per platform value rather than on
        // each recomposition.
        SettingsInfoRow("Crypto acceleration", remember(platform) { liveCryptoAcceleration(platform) })
        // The subtitle is the codes joined with ", ", e.g. ["DE", "NL"] gives "DE, NL". An empty
        // list turns into null, so the row shows no subtitle.
        SettingsMenuRow(
            title = "Excluded countries",
            subtitle = settings.autoSelectExcludedCountries.joinToString(", ").ifEmpty { null },
            leading = SettingsArts.observatory,
            onClick = { excluding = true },
        )
        SettingsInfoRow(
            stringResource(Res.string.auto_how_title),
            stringResource(Res.string.auto_how_body),
        )
        SettingsInfoRow(
            stringResource(Res.string.dns_protocols_about_title),
            stringResource(Res.string.dns_protocols_about_body),
        )
    }
    if (excluding) {
        // This remember sits inside if (excluding), so it leaves composition when the dialog
        // closes. The list is therefore rebuilt from profiles each time the dialog opens. Profiles
        // without a country code are dropped, and duplicates are removed, keeping first-seen
        // order.
        val available = remember(repository) { repository.profiles.value.mapNotNull { it.countryCode }.distinct() }
        // onDone stores the chosen codes and then closes the dialog. onDismiss closes it without
        // changing settings.
        ExcludedCountriesDialog(
            available = available,
            selected = settings.autoSelectExcludedCountries,
            onDone = { codes -> onUpdate { it.copy(autoSelectExcludedCountries = codes) }; excluding = false },
            onDismiss = { excluding = false },
        )
    }
}

/** The appearance page: design, theme mode, colour style, accent, contrast, traffic colours and the design's look. */
@Composable
private fun AppearancePage(
    settings: AppSettings,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier,
) {
    SettingsPageScaffold(title = "Appearance", contentPadding = contentPadding, modifier = modifier, art = SettingsArts.appearance) {
        // The design picker is always first. Picking a design stores it, and the next composition
        // then shows that design's sections below.
        AppDesignPicker(settings.appDesign) { d -> onUpdate { it.copy(appDesign = d) } }
        // Glass shows its own appearance and look sections and no ThemeModeRow here. Bento shows
        // the theme mode and its look. Any other design gets the full set: theme, colour style,
        // accent, contrast and previews.
        when (settings.appDesign) {
            AppDesign.Glass -> {
                GlassAppearanceSection(settings, onUpdate)
                GlassLookSection(settings.glass, onUpdate)
                GlassLookRows(settings, onUpdate)
            }
            AppDesign.Bento -> {
                ThemeModeRow(settings, onUpdate)
                BentoLookSection(settings, onUpdate)
            }
            else -> {
                ThemeModeRow(settings, onUpdate)
                // ColorStylePicker is given the accent and contrast as well, but its callback only
                // changes colorStyle.
                ColorStylePicker(settings.colorStyle, settings.accentColor, settings.colorContrast) { st -> onUpdate { it.copy(colorStyle = st) } }
                AccentPicker(settings.accentColor) { i -> onUpdate { it.copy(accentColor = i) } }
                SettingsGroup(title = "Contrast") {
                    // The choices come from ColorContrast.entries, labelled with the constant
                    // names, so every constant added to the enum appears here without other
                    // changes.
                    SettingsChoiceRow("Contrast", null, ColorContrast.entries.map { it to it.name }, settings.colorContrast) { c ->
                        onUpdate { it.copy(colorContrast = c) }
                    }
                    // AMOLED black sits in the contrast group and only shows in the default
                    // design's branch.
                    SettingsSwitchRow("AMOLED black", null, settings.amoled) { on -> onUpdate { it.copy(amoled = on) } }
                }
                SettingsSegment {
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The primary colour is read from the current theme, so the previews
                        // follow the picked style, accent and contrast. The off server card uses
                        // outline instead.
                        val primary = MaterialTheme.colorScheme.primary
                        ConnectButtonPreviewLambda1(primary)
                        TapHintPreviewLambda1(primary)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            ServerCardOnPreviewLambda1(primary)
                            ServerCardOffPreviewLambda1(MaterialTheme.colorScheme.outline)
                        }
                    }
                }
            }
        }
        // Outside the when, so the traffic colours appear under every design.
        TrafficColors(settings, onUpdate)
    }
}

/** Theme mode: follow the system, light or dark. */
@Composable
private fun ThemeModeRow(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    SettingsGroup(title = "Theme") {
        // The System label is a fixed string here, while Light and Dark come from string
        // resources.
        SettingsChoiceRow(
            "Theme",
            null,
            listOf(
                ThemeMode.System to "System",
                ThemeMode.Light to stringResource(Res.string.settings_theme_light),
                ThemeMode.Dark to stringResource(Res.string.settings_theme_dark),
            ),
            settings.themeMode,
        ) { m -> onUpdate { it.copy(themeMode = m) } }
    }
}

/** The download and upload counter colours: the theme's default or one of the accent swatches. */
@Composable
private fun TrafficColors(settings: AppSettings, onUpdate: ((AppSettings) -> AppSettings) -> Unit) {
    // The scheme is read once, and the tiles draw on surfaceContainerHigh. The theme default for
    // download is primary and for upload is tertiary; each is what ColorChoiceRow draws for null.
    val cs = MaterialTheme.colorScheme
    SettingsGroup(title = "Traffic colours") {
        SettingsSegment {
            // The two tiles show the settings' current colours side by side, above the pickers
            // that change them.
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.weight(1f)) { DownloadTile(settings, cs, cs.surfaceContainerHigh) }
                    Box(Modifier.weight(1f)) { UploadTile(settings, cs, cs.surfaceContainerHigh) }
                }
                ColorChoiceRow("Download", settings.customDownloadColor, cs.primary, DownloadTilePreviewLambda1) { v -> onUpdate { it.copy(customDownloadColor = v) } }
                ColorChoiceRow("Upload", settings.customUploadColor, cs.tertiary, UploadTilePreviewLambda1) { v -> onUpdate { it.copy(customUploadColor = v) } }
            }
        }
    }
}

/**
 * A row of colour swatches (null is the theme default, drawn as [default]); [preview] draws the picked colour.
 */
@Composable
private fun ColorChoiceRow(label: String, selected: Long?, default: Color, preview: @Composable (Color) -> Unit, onPick: (Long?) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall, color = cs.onSurface)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // null comes first as the theme default, followed by at most the first 8 accent
            // presets in their light variant. toArgb gives a signed Int, and toLong sign-extends
            // it. The mask keeps only the low 32 bits, e.g. an Int whose top byte is 0xFF widens
            // to 0xFFFFFFFFFF112233 and is masked to 0xFF112233. Stored values must be in this
            // masked form to match a swatch.
            val options = listOf<Long?>(null) + accentPresets.take(8).map { it.light.toArgb().toLong() and 0xFFFFFFFFL }
            options.forEach { argb ->
                val color = argb?.let(::argbLongToColor) ?: default
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(color)
                        .border(if (argb == selected) 3.dp else 0.dp, cs.onSurface, CircleShape)
                        .clickable { onPick(argb) }
                        .testTag("color-$label-${argb ?: "default"}"),
                )
            }
        }
        // The preview draws the stored colour, or the default when none is stored, even if the
        // stored value matches no swatch.
        preview(selected?.let(::argbLongToColor) ?: default)
    }
}
