package dev.rennelia.zedsecure.ui.bento

/** A visible tile: its key and current size. */
data class BentoTileSlot(val key: String, val size: BentoTileSize)
