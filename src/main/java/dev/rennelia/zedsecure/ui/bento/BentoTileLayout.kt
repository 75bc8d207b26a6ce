/*
 * An edit never changes the layout in place and always returns a copy. Visible order is grid
 * order, and hidden holds no duplicates because without calls distinct. Calling with on a tile
 * that is already visible moves it to the end with the given size.
 */
package dev.rennelia.zedsecure.ui.bento

/**
 * Immutable tile layout: which tiles are shown (with their sizes, in list order) and which
 * are hidden.
 */
data class BentoTileLayout(
    val visible: List<BentoTileSlot>,
    val hidden: List<String>,
) {
    /** Move [key] from the visible grid to the hidden list. */
    fun without(key: String): BentoTileLayout =
        copy(visible = visible.filterNot { it.key == key }, hidden = (hidden + key).distinct())

    /** Re-add [key] to the visible grid (default size), removing it from the hidden list. */
    fun with(key: String, size: BentoTileSize = BentoTiles.defaultSize(key)): BentoTileLayout =
        copy(visible = visible.filterNot { it.key == key } + BentoTileSlot(key, size), hidden = hidden - key)

    /** Cycle the size of tile [key]. */
    fun resized(key: String): BentoTileLayout =
        copy(visible = visible.map { if (it.key == key) it.copy(size = it.size.next()) else it })

    /** Move [key] to absolute visible index [toIndex] (clamped). */
    fun moved(key: String, toIndex: Int): BentoTileLayout {
        // An unknown key leaves the layout as it was.
        val from = visible.indexOfFirst { it.key == key }
        if (from < 0) return this
        val list = visible.toMutableList()
        val item = list.removeAt(from)
        // After the removal the list is one shorter, so the clamp caps at the end: with three
        // tiles, moving the first to index 10 places it at index 2.
        list.add(toIndex.coerceIn(0, list.size), item)
        return copy(visible = list)
    }
}
