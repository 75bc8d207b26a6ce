/*
 * Tracks press interactions from an InteractionSource and fills the node's bounds with a flat
 * colour while any press is held. A collector started on attach counts presses and flips the
 * pressed flag, asking for a redraw only when the flag changes.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/** Draws a flat wash over the content while a press is held. */
internal class GlassPressNode(
    private val source: InteractionSource,
    private val color: Color,
) : Modifier.Node(), DrawModifierNode {

    /**
     * Written only by the collector and read by draw().
     */
    var pressed = false

    override fun onAttach() {
        // Runs in the node's own coroutine scope, which ends when the node is detached.
        coroutineScope.launch {
            // Number of presses still held.
            var pending = 0
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> pending++
                    is PressInteraction.Release -> pending--
                    is PressInteraction.Cancel -> pending--
                }
                // For example, two presses followed by one release leave pending at 1, so the wash
                // stays until the second release or cancel.
                val shown = pending > 0
                if (shown != pressed) {
                    pressed = shown
                    invalidateDraw()
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        // drawRect with no size fills the node's full bounds.
        if (pressed) drawRect(color)
        drawContent()
    }
}
