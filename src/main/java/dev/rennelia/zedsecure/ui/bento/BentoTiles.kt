/*
 * Holds the catalogue of settings tiles, with their default order and size, tone and prominence,
 * and converts layouts between a persisted string and visible and hidden slot lists. decode turns
 * the string into a layout, and encode writes it back in the same format. pack places the visible
 * slots on a grid, and rowsOf measures the result. dropIndex repacks the layout once for each
 * candidate position to pick where a dragged tile should land. The object holds no mutable state;
 * everything it changes lives in the lists passed in.
 */
package dev.rennelia.zedsecure.ui.bento

/**
 * All settings actions as bento tiles. A layout is an ORDERED sequence of
 * (key, size). Layouts persist as a single encoded string (see [decode]).
 */
object BentoTiles {

    /** Default layout, top to bottom. */
    val DEFAULT: List<BentoTileSlot> = listOf(
        BentoTileSlot("appearance", BentoTileSize.Wide),
        BentoTileSlot("vpn", BentoTileSize.Tall),
        BentoTileSlot("dns", BentoTileSize.Small),
        BentoTileSlot("routing", BentoTileSize.Small),
        BentoTileSlot("tor", BentoTileSize.Wide),
        BentoTileSlot("speed-test", BentoTileSize.Small),
        BentoTileSlot("monitor", BentoTileSize.Small),
        BentoTileSlot("per-app", BentoTileSize.Wide),
        BentoTileSlot("core", BentoTileSize.Small),
        BentoTileSlot("mode", BentoTileSize.Small),
        BentoTileSlot("sing-box", BentoTileSize.Small),
        BentoTileSlot("ssh", BentoTileSize.Small),
        BentoTileSlot("map", BentoTileSize.Wide),
        BentoTileSlot("vault", BentoTileSize.Wide),
        BentoTileSlot("mux", BentoTileSize.Small),
        BentoTileSlot("fragment", BentoTileSize.Small),
        BentoTileSlot("observatory", BentoTileSize.Small),
        BentoTileSlot("advanced", BentoTileSize.Small),
        BentoTileSlot("assets", BentoTileSize.Wide),
        BentoTileSlot("support", BentoTileSize.Small),
        BentoTileSlot("ai", BentoTileSize.Small),
        BentoTileSlot("tour", BentoTileSize.Small),
        BentoTileSlot("setup", BentoTileSize.Small),
        BentoTileSlot("update", BentoTileSize.Small),
        BentoTileSlot("rate", BentoTileSize.Small),
        BentoTileSlot("privacy", BentoTileSize.Small),
        BentoTileSlot("about", BentoTileSize.Wide),
    )

    /** Tiles marked as prominent. */
    private val PROMINENT: Set<String> = setOf("appearance")

    /** Category tone of each tile. */
    private val TONES: Map<String, BentoToneKind> = mapOf(
        "appearance" to BentoToneKind.Stage,
        "vpn" to BentoToneKind.Lime,
        "dns" to BentoToneKind.Cyan,
        "routing" to BentoToneKind.Pink,
        "tor" to BentoToneKind.Violet,
        "speed-test" to BentoToneKind.Blue,
        "monitor" to BentoToneKind.Coral,
        "per-app" to BentoToneKind.Surface,
        "core" to BentoToneKind.Violet,
        "mode" to BentoToneKind.Cyan,
        "sing-box" to BentoToneKind.Blue,
        "ssh" to BentoToneKind.Coral,
        "map" to BentoToneKind.Cyan,
        "vault" to BentoToneKind.Violet,
        "mux" to BentoToneKind.Pink,
        "fragment" to BentoToneKind.Violet,
        "observatory" to BentoToneKind.Blue,
        "advanced" to BentoToneKind.Surface,
        "assets" to BentoToneKind.Pink,
        "support" to BentoToneKind.Coral,
        "ai" to BentoToneKind.Violet,
        "tour" to BentoToneKind.Cyan,
        "setup" to BentoToneKind.Lime,
        "update" to BentoToneKind.Blue,
        "rate" to BentoToneKind.Lime,
        "privacy" to BentoToneKind.Surface,
        "about" to BentoToneKind.Stage,
        "telegram" to BentoToneKind.Blue,
        "github" to BentoToneKind.Surface,
        "license" to BentoToneKind.Violet,
        "app-source" to BentoToneKind.Lime,
    )

    /**
     * Only "appearance" is prominent; every other key, known or not, gives false.
     */
    fun isProminent(key: String): Boolean = key in PROMINENT

    /**
     * Keys with no tone entry fall back to Surface, the same tone several listed keys already use.
     */
    fun toneOf(key: String): BentoToneKind = TONES[key] ?: BentoToneKind.Surface

    /**
     * Keys with a tone but no default slot, such as "telegram", and unknown keys all get Small.
     */
    fun defaultSize(key: String): BentoTileSize =
        DEFAULT.firstOrNull { it.key == key }?.size ?: BentoTileSize.Small

    /** 1-based position in the default order; unknown keys come after all of them. */
    fun ordinalOf(key: String): Int {
        // DEFAULT has 27 entries, so every unknown key maps to 28 and all unknown keys tie after
        // "about".
        val i = DEFAULT.indexOfFirst { it.key == key }
        return if (i < 0) DEFAULT.size + 1 else i + 1
    }

    /**
     * Decodes a persisted layout. Format: "visibleTokens|hiddenTokens", where
     * a visible token is key:sizeCode ("vpn:T") and hidden tokens are bare
     * keys. Unknown and duplicate keys are dropped; available keys missing
     * from the string are appended as visible tiles, first in [DEFAULT] order,
     * then the remaining ones, each with its default size. Blank input gives
     * the available tiles of [DEFAULT], all visible.
     */
    fun decode(raw: String, available: Collection<String>): BentoTileLayout {
        // Only available keys survive anywhere in the result, including those taken from DEFAULT.
        val allowed = available.toSet()
        val input = raw.trim()
        // A blank layout has no hidden tiles.
        if (input.isEmpty()) return BentoTileLayout(DEFAULT.filter { it.key in allowed }, emptyList())

        val visibleRaw = input.substringBefore('|')
        // The explicit check is needed because substringAfter returns the whole string when there
        // is no delimiter, which would make every visible token hidden too.
        val hiddenRaw = if ('|' in input) input.substringAfter('|') else ""

        // One set is shared by both halves, so the first mention wins: "vpn:T|vpn" keeps vpn
        // visible and drops the hidden copy.
        val seen = HashSet<String>()
        val visible = visibleRaw.split(',').mapNotNull { part ->
            val key = part.substringBefore(':').trim()
            // seen.add runs last, so unknown or empty keys are never recorded and cannot block
            // later entries.
            if (key.isEmpty() || key !in allowed || !seen.add(key)) return@mapNotNull null
            // A token without ':' yields no code and falls back to the default size; only the
            // first character counts, so "vpn:Tall" reads 'T'.
            val sizeCode = part.substringAfter(':', "").trim().firstOrNull()
            val size = sizeCode?.let { BentoTileSize.of(it) } ?: defaultSize(key)
            BentoTileSlot(key, size)
        }
        // Hidden tokens carry no size, so a tile that is shown again gets its size from outside
        // this list.
        val hidden = hiddenRaw.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it in allowed && seen.add(it) }

        // Tiles not mentioned in the string: appended in default order,
        // then any other available keys.
        val fresh = (DEFAULT.map { it.key }.filter { it in allowed && it !in seen } +
            available.filter { it !in seen && DEFAULT.none { d -> d.key == it } })
            .distinct()
            .map { BentoTileSlot(it, defaultSize(it)) }

        // Newly available tiles land after the stored visible ones, so a saved order is kept and
        // additions appear at the end.
        return BentoTileLayout(visible + fresh, hidden)
    }

    fun encode(layout: BentoTileLayout): String {
        // Every visible tile writes its size code, so decoding this output never falls back to
        // default sizes.
        val visible = layout.visible.joinToString(",") { "${it.key}:${it.size.code}" }
        val hidden = layout.hidden.joinToString(",")
        // The '|' is always written, even with nothing hidden: [vpn at T] with no hidden tiles
        // gives "vpn:T|".
        return "$visible|$hidden"
    }

    /**
     * Greedy packer: walks the slot list in order and places each tile at the
     * first free (row, col) slot that fits its footprint. Returns absolute
     * cells for a [columns]-wide grid.
     */
    fun pack(slots: List<BentoTileSlot>, columns: Int): List<BentoPlaced> {
        // A column count of zero or less is treated as one column.
        val width = columns.coerceAtLeast(1)
        // Rows are added only when written, and free treats rows past the end as empty, so the
        // grid grows only as deep as it is filled.
        val grid = ArrayList<BooleanArray>()
        fun free(r: Int, c: Int) = r >= grid.size || !grid[r][c]
        fun take(r: Int, c: Int) {
            while (grid.size <= r) grid.add(BooleanArray(width))
            grid[r][c] = true
        }
        return slots.map { slot ->
            // A tile can never be wider than the grid.
            val w = slot.size.cols.coerceAtMost(width)
            // Height is not clamped, so tall tiles simply extend downward.
            val h = slot.size.rows
            // Each tile searches from row 0, so a later small tile can fill a gap above an earlier
            // one. With 2 columns, a 1x2 tile goes to (0,0), a following 2x1 tile must drop to row
            // 2, and a later 1x1 tile fills (0,1).
            var r = 0
            // This loop always ends, because once r reaches the grid's depth every cell is free.
            while (true) {
                var placedAt = -1
                // Columns are tried left to right, so a tile takes the leftmost fitting spot in
                // its row.
                for (c in 0..(width - w)) {
                    val fits = (r until r + h).all { rr -> (c until c + w).all { cc -> free(rr, cc) } }
                    if (fits) {
                        placedAt = c
                        break
                    }
                }
                if (placedAt >= 0) {
                    for (rr in r until r + h) for (cc in placedAt until placedAt + w) take(rr, cc)
                    return@map BentoPlaced(slot, placedAt, r, w, h)
                }
                r++
            }
            @Suppress("UNREACHABLE_CODE")
            error("unreachable")
        }
    }

    /** Total rows a packed layout occupies. */
    fun rowsOf(placed: List<BentoPlaced>): Int = placed.maxOfOrNull { it.row + it.rows } ?: 0

    /**
     * Sticky drop-index resolution for live reordering: the slot list index
     * the dragged tile should take given the finger at ([gridX], [gridY]) in
     * fractional grid coordinates. Switches only when another position is
     * closer than the current one by more than [stickiness].
     */
    fun dropIndex(
        layout: BentoTileLayout,
        key: String,
        columns: Int,
        gridX: Float,
        gridY: Float,
        stickiness: Float = 0.2f,
    ): Int {
        // A hidden or unknown key cannot be dragged, so -1 is returned.
        val from = layout.visible.indexOfFirst { it.key == key }
        if (from < 0) return -1
        // Squared distance from the finger to the dragged tile's centre when it sits at index [to].
        fun distAt(to: Int): Float {
            // Every candidate repacks the whole list, because moving one tile can shift the cells
            // of all the tiles after it.
            val shown = layout.moved(key, to).visible
            val p = pack(shown, columns).first { it.slot.key == key }
            // The centre lies half a footprint from the corner; a tile at col 1 spanning 2 columns
            // has its centre at x = 2.0.
            val cx = p.col + p.cols / 2f - gridX
            val cy = p.row + p.rows / 2f - gridY
            return cx * cx + cy * cy
        }
        val staying = distAt(from)
        var best = from
        var bestDist = staying
        // A strict comparison keeps the earliest index when distances tie.
        for (to in layout.visible.indices) {
            if (to == from) continue
            val d = distAt(to)
            // stickiness is subtracted from squared distances. With staying = 1.0 and the default
            // 0.2, a candidate at 0.85 is rejected and one at 0.75 is taken.
            if (d < bestDist) {
                best = to
                bestDist = d
            }
        }
        // Hysteresis: move only when clearly better than staying put.
        return if (best != from && bestDist < staying - stickiness) best else from
    }
}
