/*
 * Three footprints that next cycles through, from Small to Wide to Tall and back to Small. of
 * returns null for an unknown code.
 */
package dev.rennelia.zedsecure.ui.bento

/** Tile footprint in grid columns and rows, identified by a one-letter [code]. */
enum class BentoTileSize(val code: Char, val cols: Int, val rows: Int) {
    Small('s', 1, 1),
    Wide('w', 2, 1),
    Tall('t', 1, 2);

    fun next(): BentoTileSize = when (this) {
        Small -> Wide
        Wide -> Tall
        Tall -> Small
    }

    companion object {
        fun of(code: Char): BentoTileSize? = entries.firstOrNull { it.code == code }
    }
}
