/*
 * Sorts profiles by lastPingMs ascending; compareValues puts null before any number.
 */
package dev.rennelia.zedsecure.ui

import dev.rennelia.zedsecure.domain.config.VpnProfile
import kotlin.comparisons.compareValues

// Сортировка профилей по последнему ping (null — первыми).
class LastPingComparator : Comparator<VpnProfile> {
    override fun compare(a: VpnProfile, b: VpnProfile) = compareValues(a.lastPingMs, b.lastPingMs)
}
