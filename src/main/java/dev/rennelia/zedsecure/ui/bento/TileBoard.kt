/*
 * The Bento settings hub board: the hub entries as tiles packed on a grid (BentoTiles.pack), in
 * the order and sizes stored in BentoPrefs.tiles. A tap opens the entry; a long press picks the
 * tile up (TileDragHandler), the layout follows the drag live (followDrag), the board scrolls at
 * the viewport edges while a tile is held (tileBoardAutoScroll), tiles settle into their cells
 * (tileBoardSettle) and the drop stores the new layout through onTiles.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.rennelia.zedsecure.ui.settings.ArtBadge
import kotlin.math.roundToInt

/** Pixel size of a placed tile: its cells plus the gaps between them. */
internal fun tileSizeOf(colPx: Float, gapPx: Float, rowPx: Float, tile: BentoPlaced): Size =
    Size(tile.cols * colPx + (tile.cols - 1) * gapPx, tile.rows * rowPx + (tile.rows - 1) * gapPx)

/** Top-left of a placed tile on the board, one grid unit per column or row. */
internal fun originOf(unitX: Float, unitY: Float, tile: BentoPlaced): Offset =
    Offset(tile.col * unitX, tile.row * unitY)

/**
 * Moves the dragged tile in the layout to where its centre is: the centre in grid units picks
 * the drop index (BentoTiles.dropIndex), and a new index ticks a haptic and reorders.
 */
internal fun followDrag(
    dragKey: String,
    dragPos: State<Offset>,
    placed: List<BentoPlaced>,
    colPx: Float,
    gapPx: Float,
    rowPx: Float,
    unitX: Float,
    unitY: Float,
    columns: Int,
    layout: BentoTileLayout,
    onReorder: (BentoTileLayout) -> Unit,
    haptics: HapticFeedback,
) {
    val tile = placed.firstOrNull { it.slot.key == dragKey } ?: return
    val size = tileSizeOf(colPx, gapPx, rowPx, tile)
    val gx = (dragPos.value.x + size.width / 2f) / unitX
    val gy = (dragPos.value.y + size.height / 2f) / unitY
    val to = BentoTiles.dropIndex(layout, dragKey, columns, gx, gy)
    if (to >= 0 && to != layout.visible.indexOfFirst { it.key == dragKey }) {
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onReorder(layout.moved(dragKey, to))
    }
}

/**
 * The hub board. [tiles] is the stored layout (BentoPrefs.tiles); [onTiles] stores a new one.
 * [scroll] is the page's scroll state, used for edge scrolling while a tile is dragged.
 */
@Composable
fun BentoTileBoard(
    entries: List<BentoHubEntry>,
    tiles: String,
    onTiles: (String) -> Unit,
    scroll: ScrollState? = null,
    modifier: Modifier = Modifier,
    columns: Int = 2,
) {
    val keys = entries.map { it.key }
    val layout = remember(tiles, keys) { mutableStateOf(BentoTiles.decode(tiles, keys)) }
    val placed = BentoTiles.pack(layout.value.visible, columns)
    val placedNow = rememberUpdatedState(placed)
    val dragKey = remember { mutableStateOf<String?>(null) }
    val dragPos = remember { mutableStateOf(Offset.Zero) }
    val boardTop = remember { mutableFloatStateOf(0f) }
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val onReorder: (BentoTileLayout) -> Unit = { layout.value = it }
    val onCommit: (BentoTileLayout) -> Unit = { onTiles(BentoTiles.encode(it)) }
    val gap = BentoMetrics.gap()
    val rowHeight = BentoMetrics.tileRow()
    BoxWithConstraints(modifier.fillMaxWidth().padding(horizontal = BentoMetrics.gutter)) {
        val gapPx = with(density) { gap.toPx() }
        val colPx = (constraints.maxWidth - gapPx * (columns - 1)) / columns
        val rowPx = with(density) { rowHeight.toPx() }
        val unitX = colPx + gapPx
        val unitY = rowPx + gapPx
        val rows = BentoTiles.rowsOf(placed)
        LaunchedEffect(dragKey.value != null) {
            if (dragKey.value != null && scroll != null) {
                tileBoardAutoScroll(
                    this, density, { scroll.viewportSize.toFloat() }, { 0f }, scroll, dragKey, 0.dp, { placedNow.value },
                    boardTop, dragPos, colPx, gapPx, rowPx, unitX, unitY, columns, haptics, onReorder, { layout.value },
                )
            }
        }
        Box(
            Modifier.fillMaxWidth().height(with(density) { (rows * unitY - gapPx).coerceAtLeast(0f).toDp() })
                .onGloballyPositioned { boardTop.floatValue = it.positionInRoot().y },
        ) {
            placed.forEach { tile ->
                key(tile.slot.key) {
                    val entry = entries.first { it.key == tile.slot.key }
                    val dragged = dragKey.value == tile.slot.key
                    val target = originOf(unitX, unitY, tile)
                    val targetInt = IntOffset(target.x.roundToInt(), target.y.roundToInt())
                    val position = remember { Animatable(targetInt, IntOffset.VectorConverter) }
                    LaunchedEffect(targetInt, dragged) { tileBoardSettle(dragged, position, targetInt, dragPos) }
                    val size = tileSizeOf(colPx, gapPx, rowPx, tile)
                    val handler = remember(tile, colPx, rowPx) {
                        TileDragHandler(
                            haptics, tile, onCommit, placedNow, unitX, unitY, dragPos, dragKey, rtl, gapPx, columns,
                            onReorder, colPx, rowPx, layout,
                        )
                    }
                    Box(
                        Modifier.offset { position.value }
                            .size(with(density) { size.width.toDp() }, with(density) { size.height.toDp() })
                            .zIndex(if (dragged) 1f else 0f)
                            .pointerInput(tile.slot.key, handler)
                            .testTag("tile-${tile.slot.key}"),
                    ) {
                        HubTile(entry, tile)
                    }
                }
            }
        }
    }
}

/** One hub tile: its art, title and summary in the tile's tone. */
@Composable
private fun HubTile(entry: BentoHubEntry, tile: BentoPlaced) {
    val tone = Bento.colors.tone(BentoTiles.toneOf(entry.key))
    BentoCard(
        tone = tone,
        modifier = Modifier.fillMaxSize(),
        shape = BentoShapes.tile(prominent = BentoTiles.isProminent(entry.key)),
        onClick = entry.onOpen,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        ArtBadge(entry.art, size = if (tile.rows > 1) 52.dp else 40.dp)
        Text(entry.title, style = BentoType.rowTitle(), color = tone.content, maxLines = 2)
        if (entry.summary.isNotEmpty()) Text(entry.summary, style = BentoType.caption(), color = tone.content.copy(alpha = 0.7f), maxLines = 2)
    }
}
