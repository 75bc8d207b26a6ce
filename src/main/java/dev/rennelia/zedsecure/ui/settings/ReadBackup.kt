package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.AppBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Parse a backup off the main thread; null when the text is not a backup. */
internal suspend fun readBackup(text: String): AppBackup.Contents? =
    withContext(Dispatchers.Default) { AppBackup.read(text) }
