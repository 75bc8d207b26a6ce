/*
 * The in-app log buffer. The app's own diagnostics (InAppLog, "X/Tag: text" lines through append)
 * and the running core's output (VpnManager) land here as LogEntry rows, newest last, capped at
 * MAX_ENTRIES. Tags the app writes under are noted, so a tag can be told apart from a core's.
 */
package dev.rennelia.zedsecure.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Collects log rows for the logs tab. */
object LogBus {

    /** Rows kept; older rows drop off the front. */
    const val MAX_ENTRIES = 2000

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())

    /** Every kept row, oldest first. */
    val entries: StateFlow<List<LogEntry>> = _entries.asStateFlow()

    private val ownTags = HashSet<String>()

    private val levelTag = Regex("""^([VDIWEF])/([^:]{1,64}):\s?(.*)$""")
    private val ansi = Regex("""\u001B\[[0-9;?]*[ -/]*[@-~]""")

    /** Marks [tag] as one the app writes its own lines under. */
    fun noteOwnTag(tag: String) {
        synchronized(ownTags) { ownTags.add(tag) }
    }

    /** App for the app's own tags, Tunnel for the tunnel helper's, Core for everything else. */
    fun sourceOfTag(tag: String): LogSource {
        if (synchronized(ownTags) { tag in ownTags }) return LogSource.App
        val t = tag.lowercase()
        return if (t.contains("hev") || t.contains("tun2") || t == "tun") LogSource.Tunnel else LogSource.Core
    }

    /** Drops colour escapes and control characters and trailing blanks. */
    fun clean(text: String): String =
        ansi.replace(text, "").filter { it == '\t' || it >= ' ' }.trimEnd()

    /**
     * Adds one app line written as "L/Tag: text" (L = V, D, I, W, E); a line without that form
     * becomes an info row of the app.
     */
    fun append(line: String) {
        val now = System.currentTimeMillis()
        val m = levelTag.matchEntire(line.trim())
        if (m == null) {
            add(listOf(LogEntry(now, LogSource.App, 'I', clean(line))))
            return
        }
        val (level, tag, text) = m.destructured
        noteOwnTag(tag)
        add(listOf(LogEntry(now, sourceOfTag(tag), level[0], clean("$tag: $text"))))
    }

    /** Adds rows at once, blank ones skipped. */
    fun add(rows: List<LogEntry>) {
        val kept = rows.filter { it.text.isNotBlank() }
        if (kept.isEmpty()) return
        _entries.update { (it + kept).takeLast(MAX_ENTRIES) }
    }

    /** Empties the buffer. */
    fun clear() {
        _entries.value = emptyList()
    }
}
