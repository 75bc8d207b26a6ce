/*
 * Which info item has focus: Ping and Place (the hero's fact chips), and IP, COUNTRY and ISP (the
 * brand fact chips).
 */
package dev.rennelia.zedsecure.ui.home

enum class InfoFocus { Ping, Place, IP, COUNTRY, ISP }
