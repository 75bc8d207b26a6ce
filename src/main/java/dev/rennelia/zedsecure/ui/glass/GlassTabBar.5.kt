/*
 * Draws a glass tab bar as a pill that fills its constraints, with one cell per destination, an
 * animated selection platter and a magnifying bubble. One pointerInput gesture loop owns all
 * touch. A press sets the shared holding flag and holdX, each move eases holdX toward the finger,
 * and crossing into a new cell calls select right away with a haptic tick. The holding flag scales
 * the bar, fades the platter, retints cells by the hovered index and shows a bubble holding a copy
 * of the row. Accessibility clicks call onSelect through each cell's semantics, because the cells
 * have no click handling of their own.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.isRenderEffectSupported
import com.kyant.backdrop.shadow.Shadow
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

// Content of the tab pill: the glass surface with the selection platter and the tab row,
// plus the bubble that follows the finger while the pill is held.
@Composable
private fun BoxWithConstraintsScope.TabPillContent(
    tabs: List<TopDestination>,
    density: Density,
    currentIndex: Int,
    backdrop: Backdrop?,
    c: GlassColors,
    tilt: State<Offset>,
    exported: LayerBackdrop,
    rtl: Boolean,
    select: State<(TopDestination) -> Unit>,
    haptics: HapticFeedback,
    holding: MutableState<Boolean>,
    holdX: MutableFloatState,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
) {
    val pad = 4.dp
    // Each cell gets an equal share of the width inside the padding: a 300dp bar with 4 tabs gives
    // (300 - 8) / 4 = 73dp per cell.
    val tabWidth = (maxWidth - pad * 2) / tabs.size
    // Clamped to at least 1px so the position-to-index math in indexAt never gets a zero cell
    // width.
    val tabPx = with(density) { tabWidth.toPx() }.coerceAtLeast(1f)
    val padPx = with(density) { pad.toPx() }
    val widthPx = with(density) { maxWidth.toPx() }
    // At rest hover is -1, so no cell index ever equals it and only the current tab is tinted.
    val hover = if (holding.value) indexAt(padPx, tabPx, tabs, rtl, holdX.floatValue) else -1

    // Press swells the whole bar via a graphicsLayer scale (layout untouched, so tab
    // tap targets stay put).
    val barScale by animateFloatAsState(
        targetValue = if (holding.value) 1.03f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 1500f),
        label = "glass-bar-scale",
    )
    // The target is a multiple of the cell width, measured from the row's start: with 73dp cells
    // and currentIndex 2 it is 146dp, and pad is added when it is applied. Damping 0.72 lets it
    // overshoot slightly.
    val platterX by animateDpAsState(
        targetValue = tabWidth * currentIndex,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow),
        label = "glass-platter",
    )
    // The plain selection platter fades out while the pill is held.
    val platterAlpha by animateFloatAsState(
        targetValue = if (holding.value) 0f else 1f,
        label = "glass-platter-alpha",
    )

    val shape = GlassShapes.Capsule
    // The translucent chrome is used only when a backdrop exists and render effects are supported;
    // otherwise the solid chrome at 95% alpha keeps the bar readable.
    val surface = if (backdrop != null && isRenderEffectSupported()) c.chrome else c.chromeSolid.copy(alpha = 0.95f)

    val pillSizing = Modifier
        .fillMaxSize()
        .graphicsLayer { scaleX = barScale; scaleY = barScale }
    // The pill also writes itself into exported, so the bubble can later sample the pill's own
    // glass through a combined backdrop.
    val pillStyle = when {
        backdrop != null && !c.reduced -> pillSizing.drawBackdrop(
            backdrop = backdrop,
            shape = { shape },
            effects = {
                vibrancy()
                blur(2.dp.toPx())
                lens(12.dp.toPx(), 24.dp.toPx())
            },
            highlight = { glassHighlightOf(tilt) },
            shadow = { Shadow(radius = 24.dp, color = c.shadow) },
            exportedBackdrop = exported,
            onDrawSurface = { drawRect(surface) },
        )
        else -> pillSizing.glassChrome(c, shape)
    }
    // The keys restart the gesture coroutine when the tabs, direction or geometry change, so the
    // captured tabPx and padPx stay current. The select callback is read through State, so a new
    // callback takes effect without a restart.
    val pillTouch = Modifier.pointerInput(tabs, rtl, tabPx, padPx) {
        awaitEachGesture {
            val down = awaitFirstDown()
            holding.value = true
            holdX.floatValue = down.position.x
            haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
            // Starting lastIndex at the cell under the press means select is called only when the
            // eased point later crosses into a different index.
            var lastIndex = indexAt(padPx, tabPx, tabs, rtl, holdX.floatValue)
            do {
                val e = awaitPointerEvent()
                // Ease the held point toward the finger.
                holdX.floatValue += (e.changes.first().position.x - holdX.floatValue) * 0.55f
                val index = indexAt(padPx, tabPx, tabs, rtl, holdX.floatValue)
                if (index != lastIndex) {
                    lastIndex = index
                    // getOrNull drops any index outside the list, such as -1, so no select call or
                    // haptic happens for it.
                    tabs.getOrNull(index)?.let { select.value(it) }
                    haptics.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                }
            } while (e.changes.any { it.pressed })
            holding.value = false
        }
    }

    // Style comes before touch in the chain, so the pointer handler sees positions within the
    // drawn, scaled pill.
    Box(modifier = pillStyle.then(pillTouch)) {
        // Selection platter under the current tab.
        Box(
            Modifier
                .offset(
                    x = pad + platterX,
                    y = pad,
                )
                .width(tabWidth)
                .fillMaxHeight()
                .padding(bottom = pad * 2)
                .graphicsLayer { alpha = platterAlpha }
                .clip(shape)
                .background(c.platter),
        )

        Row(
            Modifier.fillMaxSize().padding(pad),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { i, dest ->
                val on = dest == current
                val label = stringResource(dest.labelRes)
                // While holding, the hovered cell is tinted; at rest, the current tab is.
                val tint = when {
                    // While holding, the current tab loses its tint unless it is the hovered cell,
                    // so only the finger's target stands out.
                    holding.value -> if (i == hover) c.tint else c.label
                    else -> if (on) c.tint else c.label
                }
                TabCell(
                    dest, tint,
                    // Touch is owned by the pill's pointerInput, so cells aren't clickable.
                    Modifier.semantics {
                        role = Role.Tab
                        selected = on
                        contentDescription = label
                        // Returning true reports the action as handled; this path goes to
                        // onSelect, not to the gesture's select.
                        onClick(label = label) { onSelect(dest); true }
                    },
                )
            }
        }
    }

    // While holding, a bubble follows the finger and shows a copy of the tab row,
    // clipped to the bubble.
    if (holding.value) {
        // The bubble is 14dp wider than one cell, so 87dp for a 73dp cell.
        val bubbleW = tabWidth + 14.dp
        val bubblePx = with(density) { bubbleW.toPx() }
        // The bubble is raised by 5dp and is 10dp taller than GlassTabBarHeight. The clamp lets it
        // pass each edge by at most 8dp: with 87px bubbles at density 1 and holdX 20, left is
        // -23.5 and becomes -8.
        val shift = with(density) { 5.dp.toPx() }
        // Follow the held point, clamped so the bubble stays near the pill.
        val left = (holdX.floatValue - bubblePx / 2f)
            .coerceIn(-8f * density.density, widthPx - bubblePx + 8f * density.density)
        val bubbleShape = GlassShapes.Capsule
        val lensBackdrop = if (backdrop != null && !c.reduced) {
            // Combining the scene backdrop with the pill's exported layer makes the pill glass
            // itself visible through the bubble's lens.
            rememberCombinedBackdrop(backdrop, exported)
        } else {
            null
        }
        val bubbleSizing = Modifier
            .align(AbsoluteAlignment.TopLeft)
            .absoluteOffset { IntOffset(left.roundToInt(), -shift.roundToInt()) }
            .size(bubbleW, GlassTabBarHeight + 10.dp)
        val bubbleStyle = when {
            // The bubble has no blur and a smaller lens than the pill, so the content under it
            // stays sharp.
            lensBackdrop != null -> Modifier.drawBackdrop(
                backdrop = lensBackdrop,
                shape = { bubbleShape },
                effects = {
                    vibrancy()
                    lens(8.dp.toPx(), 16.dp.toPx())
                },
                highlight = { Highlight(width = 1.dp, alpha = 1f) },
                shadow = { Shadow(22.dp, DpOffset(0.dp, 8.dp), Color.Black.copy(alpha = 0.2f)) },
                onDrawBackdrop = { drawBackdrop -> drawBackdrop() },
                onDrawSurface = { drawRect(c.thumb) },
            )
            else -> Modifier.glassChrome(c, bubbleShape, tint = c.thumb)
        }
        // This box only draws the glass. The copied row goes in a separate clipped box drawn after
        // it, so the copy sits on top and stays inside the capsule.
        Box(modifier = bubbleSizing.then(bubbleStyle))

        Box(modifier = bubbleSizing.clip(bubbleShape)) {
            // The offset -left and +shift undo the bubble's own offset, so the copy lines up with
            // the pill's row. Unbounded wrapContentSize lets the copy keep the full bar width
            // inside the narrower bubble.
            Row(
                modifier = Modifier
                    .wrapContentSize(AbsoluteAlignment.TopLeft, unbounded = true)
                    // Line the copied row up with the pill's own row.
                    .absoluteOffset { IntOffset(-left.roundToInt(), shift.roundToInt()) }
                    .size(maxWidth, GlassTabBarHeight)
                    // Magnify the copied row around the held point.
                    .graphicsLayer {
                        // The pivot is the held point as a fraction of the bar width: holdX 150 in
                        // a 300px bar gives 0.5. It is clamped to 0..1.
                        transformOrigin = TransformOrigin(
                            (holdX.floatValue / widthPx.coerceAtLeast(1f)).coerceIn(0f, 1f),
                            0.5f,
                        )
                        // A 10% enlargement around that pivot gives the magnifier effect while the
                        // aligned copy stays registered under the finger.
                        scaleX = 1.1f
                        scaleY = 1.1f
                    }
                    .padding(pad),
            ) {
                // These copies carry no semantics, so accessibility services see only the pill's
                // own row.
                tabs.forEachIndexed { i, dest ->
                    TabCell(dest, if (i == hover) c.tint else c.label)
                }
            }
        }
    }
}
