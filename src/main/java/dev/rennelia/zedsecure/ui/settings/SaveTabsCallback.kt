package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavTab

// Callback that saves the chosen navigation tabs through the settings updater.
internal fun saveTabsCallback(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
): (List<NavTab>) -> Unit = { tabs -> saveTabs(onUpdate, tabs) }
