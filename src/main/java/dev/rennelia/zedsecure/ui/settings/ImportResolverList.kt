/*
 * Runs one import: pick, decode as UTF-8, count, store, then a single form update copied from the
 * passed form.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.ui.platform.Platform

// Pick a resolver list file, store its text as an extra and record its name and the count of
// non-blank, non-comment lines in the form.
internal suspend fun importResolverList(
    platform: Platform,
    repository: ConfigRepository?,
    update: (ScanForm) -> Unit,
    form: ScanForm,
) {
    // A cancelled pick leaves both the store and the form untouched.
    val picked = platform.pickFileBytes() ?: return
    val text = picked.bytes.decodeToString()
    // An indented "  # note" line counts as a comment and is skipped.
    val lines = text.lineSequence().count { it.isNotBlank() && !it.trimStart().startsWith("#") }
    repository?.putExtra("dns_scan_import", text)
    update(form.copy(importName = picked.name, importLines = lines))
}
