/*
 * Supplies the press-wash indication as a factory that Compose asks for one GlassPressNode per
 * interaction source, carrying the wash colour.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/**
 * A press indication that draws a flat wash of [color] over the content while
 * pressed, and *nothing else* — no ripple.
 */
internal class GlassPressIndication(private val color: Color) : IndicationNodeFactory {

    /**
     * Each call builds a fresh node bound to the given source.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        GlassPressNode(interactionSource, color)

    /**
     * Equality and hash depend only on the colour, so two indications with the same colour compare
     * equal and the node need not be rebuilt.
     */
    override fun equals(other: Any?): Boolean =
        other is GlassPressIndication && other.color == color

    override fun hashCode(): Int = color.hashCode()
}
