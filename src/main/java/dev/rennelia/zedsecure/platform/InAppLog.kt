/*
 * Each write registers its tag with LogBus before asking LogBus for that tag's source, so the
 * lookup already counts the tag as the app's own. Every row from one call shares a single
 * timestamp, and LogBus receives them together in one add.
 */
package dev.rennelia.zedsecure.platform

import dev.rennelia.zedsecure.core.LogBus
import dev.rennelia.zedsecure.core.LogEntry
import dev.rennelia.zedsecure.core.LogSource

/**
 * Writes the app's own diagnostics onto the in-app log buffer, one entry per
 * non-blank message line, plus the error and up to six stack frames.
 */
object InAppLog {

    fun write(level: Char, tag: String, message: String, error: Throwable?, pid: Int) {
        LogBus.noteOwnTag(tag)
        val source = LogBus.sourceOfTag(tag)
        val now = System.currentTimeMillis()
        // Rows from the App source carry their tag as a prefix.
        val prefix = if (source == LogSource.App) "$tag: " else ""

        val entries = buildList {
            // lineSequence splits on \n, \r\n and \r and blank lines are dropped, so "a\n\nb"
            // yields two rows.
            message.lineSequence()
                .filter { it.isNotBlank() }
                .forEach { add(LogEntry(now, source, level, LogBus.clean(prefix + it))) }
            if (error != null) {
                add(LogEntry(now, source, level, prefix + error.toString()))
                error.stackTrace.take(6).forEach {
                    add(LogEntry(now, source, level, "    at $it"))
                }
            }
        }
        LogBus.add(entries)
    }
}
