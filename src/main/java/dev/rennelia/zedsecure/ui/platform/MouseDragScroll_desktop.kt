/*
 * Adds mouse-driven scrolling and a drawn scrollbar to Compose desktop layouts. Three modifiers
 * turn mouse drags and wheel notches into `dispatchRawDelta` calls on a `ScrollableState`; the
 * vertical drag also coasts with a decay fling after release. The scrollbar modifier pairs a draw
 * step with a pointer handler. Both get the thumb's position from `thumbOf`, using the same
 * paddings and minimum height, so a press lands on the thumb that was drawn. The pointer handler
 * sets a shared `hot` flag, and the drawn alpha follows it.
 */
package dev.rennelia.zedsecure.ui.platform

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/**
 * Pixels scrolled per wheel notch after conversion; at density 2 one notch moves 128 px.
 */
private val WHEEL_STEP = 64.dp

// Scrollbar geometry: the thumb is thin; the wider strip along the edge is
// the hover and grab target.
private val THICKNESS = 6.dp
/**
 * Gap between the thumb and the view's edge.
 */
private val EDGE = 2.dp
/**
 * Measured inward from the edge and wider than thumb plus gap (8 dp), so the grab target is easier
 * to hit than the thumb itself.
 */
private val STRIP = 14.dp
/**
 * Floor for thumb height, though `thumbOf` never lets it exceed the track.
 */
private val MIN_THUMB = 32.dp
private const val IDLE_ALPHA = 0.18f
private const val HOT_ALPHA = 0.42f
private const val HOVER_MS = 250
/**
 * A track press jumps this share of the viewport height; a 500 px view pages by 450 px.
 */
private const val PAGE_FRACTION = 0.9f
/**
 * Compared with the absolute tracked velocity, in pixels per second, below which a release does
 * not fling.
 */
private const val MIN_FLING_VELOCITY = 400f

// Mouse drag-to-scroll along x: once past touch slop the content follows the
// cursor (mirrored on RTL) and stops when the button is released, no fling.
// Non-mouse pointers are ignored.
fun Modifier.mouseDragScroll(state: ScrollableState): Modifier =
    composed {
        // Keyed into `pointerInput` so the handler restarts with the right sign when the layout
        // direction changes.
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        pointerInput(state, rtl) {
            awaitEachGesture {
                val down =
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // Touch and stylus presses are left alone and nothing is consumed for them.
                if (down.type != PointerType.Mouse) return@awaitEachGesture
                var dragging = false
                var accumulated = 0f
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val dx = change.position.x - change.previousPosition.x
                    if (!dragging) {
                        accumulated += dx
                        // Nothing is consumed before slop, so a plain click still reaches
                        // children.
                        if (abs(accumulated) < viewConfiguration.touchSlop) {
                            continue
                        }
                        dragging = true
                        // The whole pre-slop distance is sent at once so content catches up with
                        // the cursor; with slop 18 and 20 px moved right in LTR, the state gets
                        // -20.
                        val rtlPending = if (rtl) accumulated else -accumulated
                        state.dispatchRawDelta(rtlPending)
                    } else {
                        state.dispatchRawDelta(if (rtl) dx else -dx)
                    }
                    // Consuming on the Initial pass keeps children from reacting to moves during
                    // the drag.
                    change.consume()
                }
            }
        }
    }

// Mouse wheel scrolls by a fixed step per notch (horizontal delta first, else
// vertical). Runs on the Initial pass and consumes the event only when the
// state actually moved.
fun Modifier.mouseWheelScroll(state: ScrollableState): Modifier =
    pointerInput(state) {
        val step = WHEEL_STEP.toPx()
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type != PointerEventType.Scroll) continue
                val change = event.changes.firstOrNull() ?: continue
                val delta = change.scrollDelta
                // Horizontal wheel delta takes priority; a (0, -1) notch becomes -1 × step.
                val notches = if (delta.x != 0f) delta.x else delta.y
                if (notches == 0f) continue
                // `dispatchRawDelta` returns what was used, so at a content edge the event stays
                // unconsumed and can reach other handlers.
                if (state.dispatchRawDelta(notches * step) != 0f) change.consume()
            }
        }
    }

// Vertical mouse drag-to-scroll on the Main pass, with a decaying fling from
// the tracked velocity on release. Past touch slop a mostly-vertical drag
// takes the gesture; a mostly-horizontal one ends it. `reverse` flips the
// scroll direction.
fun Modifier.mouseDragScrollVertical(
    state: ScrollableState,
    reverse: Boolean = false,
): Modifier =
    pointerInput(state, reverse) {
        val decay = exponentialDecay<Float>()
        // Launching the fling in this scope ties it to the pointer handler, so it ends when the
        // handler restarts.
        coroutineScope {
            var fling: Job? = null
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                if (down.type != PointerType.Mouse ||
                    !currentEvent.buttons.isPrimaryPressed
                ) {
                    return@awaitEachGesture
                }
                // A new press stops any coasting fling, so grabbing the content halts it.
                fling?.cancel()
                val tracker = VelocityTracker()
                tracker.addPosition(down.uptimeMillis, down.position)
                var dragging = false
                var ax = 0f
                var ay = 0f
                while (true) {
                    // Default Main pass, so children handle each event first.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                        ?: break
                    if (!change.pressed) {
                        if (dragging) {
                            change.consume()
                            // Fling from the tracked velocity.
                            val v = tracker.calculateVelocity().y
                            // Dragging down gives positive y velocity, and content follows the
                            // cursor, so 1200 px/s downward starts a -1200 fling unless reversed.
                            val start = if (reverse) v else -v
                            if (abs(start) > MIN_FLING_VELOCITY) {
                                fling =
                                    launch {
                                        state.scroll {
                                            var last = 0f
                                            // The animated value is cumulative offset from 0; each
                                            // frame sends only its increment `d`.
                                            AnimationState(0f, start)
                                                .animateDecay(decay) {
                                                    val d = value - last
                                                    last = value
                                                    // Stop coasting once the list no
                                                    // longer takes the delta.
                                                    if (abs(d - scrollBy(d)) > 0.5f) {
                                                        cancelAnimation()
                                                    }
                                                }
                                        }
                                    }
                            }
                        }
                        // A release without a drag consumes nothing, so it acts as a normal click.
                        break
                    }
                    // A child consumed this event before the slop → stand down
                    // for the gesture.
                    if (!dragging && change.isConsumed) break
                    tracker.addPosition(change.uptimeMillis, change.position)
                    val px = change.position.x - change.previousPosition.x
                    val py = change.position.y - change.previousPosition.y
                    if (dragging) {
                        // Content follows the cursor: negate unless reversed.
                        state.dispatchRawDelta(if (reverse) py else -py)
                        change.consume()
                    } else {
                        ax += px
                        ay += py
                        // Past slop, a mostly-vertical drag wins the gesture;
                        // a mostly-horizontal one stops being ours.
                        if (abs(ay) < viewConfiguration.touchSlop) continue
                        // Past slop, horizontal dominance drops the gesture; ax = 30 and ay = 20
                        // ends it for horizontal handlers.
                        if (abs(ay) < abs(ax)) break
                        dragging = true
                        // The accumulated vertical distance is applied at once, as in the
                        // horizontal drag.
                        state.dispatchRawDelta(if (reverse) ay else -ay)
                        change.consume()
                    }
                }
            }
        }
    }

// A desktop scrollbar for `state`: draws a thin thumb along the trailing edge
// (leading edge on RTL) within the vertical track left by `padding`.
// Hovering the edge strip highlights the thumb; pressing the strip off the
// thumb jumps a page, pressing the thumb drags it with the cursor.
fun Modifier.desktopScrollbar(
    state: ScrollState,
    padding: PaddingValues = PaddingValues(0.dp),
): Modifier =
    composed {
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        val ink = MaterialTheme.colorScheme.onSurface
        // Written by the pointer handler and read here, so hover changes re-target the animated
        // alpha.
        var hot by remember { mutableStateOf(false) }
        val alpha by animateFloatAsState(if (hot) HOT_ALPHA else IDLE_ALPHA, tween(HOVER_MS), label = "scrollbar")
        val topPad = padding.calculateTopPadding()
        val bottomPad = padding.calculateBottomPadding()
        drawWithContent {
            drawContent()
            // Paddings are converted to pixels for the current density; a null thumb draws only
            // the content.
            val t = thumbOf(state, this.size.height, topPad.toPx(), bottomPad.toPx(), MIN_THUMB.toPx())
                ?: return@drawWithContent
            val bw = THICKNESS.toPx()
            // In LTR the thumb's left edge sits EDGE plus THICKNESS in from the right side.
            val x = if (rtl) EDGE.toPx() else this.size.width - EDGE.toPx() - bw
            drawRoundRect(
                color = ink.copy(alpha = alpha),
                topLeft = Offset(x, t.top),
                size = Size(bw, t.height),
                cornerRadius = CornerRadius(bw / 2f),
            )
        }.pointerInput(state, rtl, topPad, bottomPad) {
            val strip = STRIP.toPx()
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull() ?: continue
                    // Recomputed per event because the scroll value may have moved since the last
                    // one.
                    val t = currentThumb(state, topPad, bottomPad)
                    val inStrip = t != null && isInStrip(rtl, strip, change.position.x)
                    when {
                        event.type == PointerEventType.Exit -> hot = false
                        event.type == PointerEventType.Press && t != null && inStrip &&
                            event.buttons.isPrimaryPressed -> {
                            // Consume on the Initial pass so children don't
                            // see the press.
                            change.consume()
                            hot = true
                            // Decided once at press: a track press pages a single time, and later
                            // moves do not scroll.
                            val onThumb = change.position.y in t.top..(t.top + t.height)
                            if (!onThumb) {
                                val page = this.size.height * PAGE_FRACTION
                                // Pressing above the thumb pages back; pressing below pages
                                // forward.
                                state.dispatchRawDelta(if (change.position.y < t.top) -page else page)
                            }
                            var last = change.position
                            while (true) {
                                val move = awaitPointerEvent(PointerEventPass.Initial)
                                val c = move.changes.firstOrNull { it.id == change.id } ?: break
                                c.consume()
                                if (!c.pressed) break
                                if (onThumb) {
                                    // Geometry is refreshed on each move; the drag stops if the
                                    // content becomes unscrollable.
                                    val now = currentThumb(state, topPad, bottomPad) ?: break
                                    val travel = now.track - now.height
                                    if (travel > 0f) {
                                        // Cursor pixels scale to scroll pixels; with max 2000,
                                        // track 400 and thumb 80, travel is 320, so a 16 px move
                                        // scrolls 100.
                                        state.dispatchRawDelta((c.position.y - last.y) * state.maxValue / travel)
                                    }
                                }
                                last = c.position
                            }
                            // After release the highlight stays only if the pointer is still over
                            // the strip.
                            hot = isInStrip(rtl, strip, last.x)
                        }
                        else -> hot = inStrip
                    }
                }
            }
        }
    }

// Thumb geometry in pixels for a viewport of the given height; null when
// there is nothing to scroll or no room for a track.
private fun thumbOf(
    state: ScrollState,
    viewport: Float,
    topPad: Float,
    bottomPad: Float,
    minHeight: Float,
): Thumb? {
    val max = state.maxValue.toFloat()
    // A `maxValue` of zero or at `Int.MAX_VALUE` gives no thumb.
    if (max <= 0f || max >= Int.MAX_VALUE.toFloat() || viewport <= 0f) return null
    val track = viewport - topPad - bottomPad
    if (track <= 0f) return null
    val total = viewport + max
    // Height matches the visible share of the content: viewport 500, no padding and max 1500 give
    // 500 × 500 / 2000 = 125.
    var height = track * viewport / total
    if (height < minHeight) height = min(minHeight, track)
    // Top follows the scroll fraction; value 750 of 1500 puts the 125 px thumb at (500 − 125) ×
    // 0.5 = 187.5.
    return Thumb(topPad + (track - height) * (state.value / max).coerceIn(0f, 1f), height, track)
}

/**
 * Gives the pointer handler the same geometry as the draw step, sized from this scope's own
 * height.
 */
private fun androidx.compose.ui.input.pointer.PointerInputScope.currentThumb(
    state: ScrollState,
    topPad: Dp,
    bottomPad: Dp,
) = thumbOf(state, this.size.height.toFloat(), topPad.toPx(), bottomPad.toPx(), MIN_THUMB.toPx())

/**
 * The strip runs from the trailing edge in LTR; a 300 px wide view with a 28 px strip counts x ≥
 * 272.
 */
private fun androidx.compose.ui.input.pointer.PointerInputScope.isInStrip(
    rtl: Boolean,
    strip: Float,
    x: Float,
) = if (rtl) x <= strip else x >= this.size.width - strip

/** Thumb geometry in pixels: its top, its height and the length of the track it runs in. */
private class Thumb(val top: Float, val height: Float, val track: Float)
