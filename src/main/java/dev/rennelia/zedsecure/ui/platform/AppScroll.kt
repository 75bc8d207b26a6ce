/*
 * The scroll modifiers screens use: a vertical scroll a mouse can drag, fling and grab by its
 * scrollbar, and a horizontal scroll a mouse can drag and wheel. Both build on the desktop mouse
 * modifiers in MouseDragScroll_desktop.kt.
 */
package dev.rennelia.zedsecure.ui.platform

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier

/**
 * Vertical scroll for a page: wheel and touchpad through [verticalScroll], mouse drag with a fling,
 * and a scrollbar kept clear of [contentPadding]'s top and bottom.
 */
fun Modifier.appVerticalScroll(state: ScrollState, contentPadding: PaddingValues = PaddingValues()): Modifier =
    this
        .desktopScrollbar(state, contentPadding)
        .mouseDragScrollVertical(state)
        .verticalScroll(state)

/** Horizontal scroll for a strip of cards: mouse drag and wheel move it as well as touch. */
fun Modifier.draggableHorizontalScroll(state: ScrollState): Modifier =
    this
        .mouseDragScroll(state)
        .mouseWheelScroll(state)
        .horizontalScroll(state)
