/*
 * One row of the in-app log: when it was written, by whom, its level letter and its text.
 */
package dev.rennelia.zedsecure.core

/** A log row; [level] is one of V, D, I, W, E. */
data class LogEntry(
    val time: Long,
    val source: LogSource,
    val level: Char,
    val text: String,
)
