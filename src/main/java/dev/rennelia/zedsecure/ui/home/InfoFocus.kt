/*
 * Two choices, Ping and Place, for which info item has focus.
 */
package dev.rennelia.zedsecure.ui.home

internal enum class InfoFocus { Ping, Place }
