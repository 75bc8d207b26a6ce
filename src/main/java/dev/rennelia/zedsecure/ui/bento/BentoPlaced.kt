package dev.rennelia.zedsecure.ui.bento

/** A slot placed on the grid at col/row, spanning cols/rows. */
data class BentoPlaced(
    val slot: BentoTileSlot,
    val col: Int,
    val row: Int,
    val cols: Int,
    val rows: Int,
)
