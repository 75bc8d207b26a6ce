/*
 * Each density carries two dp numbers, card vertical spacing then inter-card gap; Compact uses 6
 * and 6.
 */
package dev.rennelia.zedsecure.domain.model

/** How tall the server/subscription cards are and how much space sits between them. */
enum class ListDensity(val cardVerticalDp: Int, val gapDp: Int) {
    Comfortable(12, 10),
    Compact(6, 6),
}
