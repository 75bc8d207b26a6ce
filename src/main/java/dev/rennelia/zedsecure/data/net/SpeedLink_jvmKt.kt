/*
 * Creates the SpeedLink implementation, passing the host and optional SOCKS port through
 * unchanged.
 */
package dev.rennelia.zedsecure.data.net

internal fun openSpeedLink(host: String, socksPort: Int?): SpeedLink = JvmSpeedLink(host, socksPort)
