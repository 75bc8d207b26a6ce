/*
 * Maps the corner preference read from Bento.prefs to Compose shapes for each kind of surface.
 * Every function is composable and rereads the preference on each call, so the shapes follow the
 * current setting. Soft always uses the smallest radii, while Leaf matches Round except for a 12dp
 * bottom-start corner on prominent tiles and heroes.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import dev.rennelia.zedsecure.domain.model.BentoCorners

/** Corner silhouettes per the chosen [dev.rennelia.zedsecure.domain.model.BentoCorners] style. */
object BentoShapes {

    @Composable
    fun tile(prominent: Boolean): Shape = when (Bento.prefs.corners) {
        BentoCorners.Round -> RoundedCornerShape(if (prominent) 36.dp else 30.dp)
        BentoCorners.Soft -> RoundedCornerShape(if (prominent) 24.dp else 20.dp)
        // Only prominent Leaf tiles differ from Round ones; a plain Leaf tile gets the same 30dp
        // as Round.
        BentoCorners.Leaf -> if (prominent) {
            RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp, bottomEnd = 36.dp, bottomStart = 12.dp)
        } else RoundedCornerShape(30.dp)
    }

    @Composable
    fun hero(): Shape = when (Bento.prefs.corners) {
        BentoCorners.Round -> RoundedCornerShape(34.dp)
        BentoCorners.Soft -> RoundedCornerShape(22.dp)
        BentoCorners.Leaf -> RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp, bottomEnd = 34.dp, bottomStart = 12.dp)
    }

    /**
     * Card, block, small and chip give Round and Leaf the same larger radius.
     */
    @Composable
    fun card(): Shape = if (Bento.prefs.corners == BentoCorners.Soft) RoundedCornerShape(20.dp) else RoundedCornerShape(30.dp)

    @Composable
    fun block(): Shape = if (Bento.prefs.corners == BentoCorners.Soft) RoundedCornerShape(18.dp) else RoundedCornerShape(26.dp)

    @Composable
    fun small(): Shape = if (Bento.prefs.corners == BentoCorners.Soft) RoundedCornerShape(16.dp) else RoundedCornerShape(22.dp)

    @Composable
    fun chip(): Shape = if (Bento.prefs.corners == BentoCorners.Soft) RoundedCornerShape(12.dp) else RoundedCornerShape(14.dp)

    /** Grouped-list row shape: rounds only the list's outer corners, slightly tightens inner edges. */
    @Composable
    fun row(index: Int, count: Int): Shape {
        val soft = Bento.prefs.corners == BentoCorners.Soft
        val outer = if (soft) 16.dp else 22.dp
        val inner = if (soft) 6.dp else 8.dp
        // A lone row, or a zero or negative count, gets the outer radius on all four corners.
        if (count <= 1) return RoundedCornerShape(outer)
        // With Round corners and count 3, index 0 is 22dp on top and 8dp below, index 1 is 8dp all
        // round, and index 2 is 8dp on top and 22dp below.
        return when (index) {
            0 -> RoundedCornerShape(topStart = outer, topEnd = outer, bottomEnd = inner, bottomStart = inner)
            count - 1 -> RoundedCornerShape(topStart = inner, topEnd = inner, bottomEnd = outer, bottomStart = outer)
            else -> RoundedCornerShape(inner)
        }
    }

    // Several screens read these shapes as properties (`BentoShapes.small`); the getters give the
    // same shapes as the functions above.
    val hero: Shape @Composable get() = hero()
    val card: Shape @Composable get() = card()
    val block: Shape @Composable get() = block()
    val small: Shape @Composable get() = small()
    val chip: Shape @Composable get() = chip()
}
