/*
 * Defines the fixed corner shapes and builds the shape of one row in a grouped card from its
 * position and the card's row count.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii. A grouped card has flat inner edges and only its *outer*
 * corners radius.
 */
object GlassShapes {
    /** Grouped-list cell corner (26). */
    val cell = RoundedCornerShape(26.dp)

    /** Module corner (24). */
    val module = RoundedCornerShape(24.dp)

    /** Fully rounded pill. */
    val capsule = RoundedCornerShape(50)

    /** Badge corner (8). */
    val badge = RoundedCornerShape(8.dp)

    /**
     * Joined-row shape: square inner edges, [radius] only on the outer corners.
     * A single-row card keeps all four radii.
     */
    fun row(index: Int, count: Int, radius: Dp = 26.dp): Shape = when {
        // A count of 0 or 1 is treated as a lone card and keeps all four corners.
        count <= 1 -> RoundedCornerShape(radius)
        // For count 3, index 0 rounds the top corners, index 2 the bottom ones and index 1 stays
        // square. An index outside the range also falls through to square.
        index == 0 -> RoundedCornerShape(topStart = radius, topEnd = radius)
        index == count - 1 -> RoundedCornerShape(bottomStart = radius, bottomEnd = radius)
        else -> RoundedCornerShape(0.dp)
    }
}
