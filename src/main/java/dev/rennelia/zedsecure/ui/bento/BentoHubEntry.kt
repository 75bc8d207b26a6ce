/*
 * Describes one hub tile: its key, title, summary, art, search keywords, optional tour key and the
 * action that opens it.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable
import dev.rennelia.zedsecure.ui.settings.SettingsArt

@Immutable
data class BentoHubEntry(
    val key: String,
    val title: String,
    val summary: String,
    val art: SettingsArt,
    val keywords: List<String> = emptyList(),
    val tourKey: String? = null,
    val onOpen: () -> Unit,
)
