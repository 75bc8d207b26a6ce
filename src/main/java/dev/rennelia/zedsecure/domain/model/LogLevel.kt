/*
 * value holds the lowercase string Xray expects, separate from the capitalised constant name.
 */
package dev.rennelia.zedsecure.domain.model

/** Xray `log.loglevel` (lowercase values). */
enum class LogLevel(val value: String) {
    Debug("debug"),
    Info("info"),
    Warning("warning"),
    Error("error"),
    None("none"),
}
