package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavBarStyle

// Callback that saves the picked navigation bar style through the settings updater.
internal fun saveStyleCallback(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    bento: Boolean,
): (NavBarStyle) -> Unit = { picked -> saveStyle(onUpdate, bento, picked) }
