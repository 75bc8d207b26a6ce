/*
 * Where a log line came from: the app itself, the proxy core or the tunnel helper.
 */
package dev.rennelia.zedsecure.core

/** Origin of a [LogEntry]. */
enum class LogSource { App, Core, Tunnel }
