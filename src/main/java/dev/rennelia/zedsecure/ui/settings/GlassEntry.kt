package dev.rennelia.zedsecure.ui.settings

// A glass row for the Settings hub: title, optional value, icon art, search keywords, busy flag
// and click action.
internal class GlassEntry(
    val title: String,
    val value: String?,
    val art: SettingsArt,
    val words: List<String>,
    val busy: Boolean = false,
    val onClick: () -> Unit,
)
