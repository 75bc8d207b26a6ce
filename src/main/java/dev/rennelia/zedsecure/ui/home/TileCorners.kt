/*
 * Four flags, one for each corner of a tile, declared clockwise from top start.
 */
package dev.rennelia.zedsecure.ui.home

private class TileCorners(
    val topStart: Boolean, val topEnd: Boolean, val bottomEnd: Boolean, val bottomStart: Boolean,
)
