/*
 * What the speed, map, vault, tour and update tests share: the app's own store, repository and a
 * desktop platform on a temp folder (the share action kept in memory instead of a folder dialog),
 * with the nav bar showing the tabs a test needs.
 */
package dev.rennelia.zedsecure.ui.misc

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.BentoDockLabels
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import java.io.File
import java.nio.file.Files

/** A desktop platform whose share action keeps the files it is given. */
class KeepingPlatform(downloads: File) : DesktopPlatform(downloadDir = downloads) {
    val shared = mutableListOf<Pair<String, ByteArray>>()

    override suspend fun shareFiles(files: List<Pair<String, ByteArray>>) {
        shared += files
    }
}

/** The app's parts on a fresh data folder, with [tabs] on the nav bar. */
class MiscApp(vararg tabs: NavTab, settings: (AppSettings) -> AppSettings = { it }) {
    val dir: File = Files.createTempDirectory("zedsecure-misc").toFile()
    val store = SettingsStore(dir)
    val repository = ConfigRepository(dir)
    val platform = KeepingPlatform(File(dir, "downloads"))

    init {
        // Dock labels always shown, so a test finds each tab by its label.
        store.update {
            settings(it.copy(navTabs = NavTabs.encode(listOf(NavTab.Home) + tabs + NavTab.Settings), bento = it.bento.copy(dockLabels = BentoDockLabels.Always)))
        }
    }
}
