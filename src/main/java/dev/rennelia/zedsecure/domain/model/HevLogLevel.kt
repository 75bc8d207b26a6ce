/*
 * Pairs each level with the lowercase string used for hev-socks5-tunnel's log-level setting.
 */
package dev.rennelia.zedsecure.domain.model

/** hev-socks5-tunnel `misc.log-level`. */
enum class HevLogLevel(val value: String) {
    Error("error"),
    Warn("warn"),
    Info("info"),
    Debug("debug"),
}
