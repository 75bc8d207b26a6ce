/*
 * Renders a string as a row of per-character cells so that when the text changes, only the
 * positions whose character differs animate. Each cell is an AnimatedContent keyed by its index.
 * Its transition pairs a vertical slide driven by the caller's spec with a fixed 120 ms fade,
 * clipped to the cell's bounds. Digits get digitStyle and every other character gets style, both
 * in one color.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset

// Rolling text animation: a row of characters where each character change
// slides vertically, with the direction set by whether the new character
// sorts after the old one.
@Composable
private fun rollingTextBody(
    modifier: Modifier,
    text: String,
    roll: FiniteAnimationSpec<IntOffset>,
    digitStyle : TextStyle,
    style: TextStyle,
    color : Color
) {
    // Top alignment keeps cells lined up at their top edge even when digitStyle and style give
    // them different heights.
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // If the text grows, the new trailing positions enter composition fresh and show without a
        // slide. If it shrinks, the extra positions simply leave composition.
        text.forEachIndexed { index, c ->
            // Each position keeps its own animation state
            key(index) {
                // A transition runs only when c differs from the character previously at this
                // index. An unchanged character stays put.
                AnimatedContent(
                    targetState = c,
                    label = "rolling-char",
                    transitionSpec = remember(roll) {
                        {
                            // Chars compare by UTF-16 code. Going from '3' to '7' gives up = true,
                            // so the new glyph enters from one full height below while the old one
                            // exits upward. Going from '7' to '3' reverses both. remember(roll)
                            // rebuilds this lambda only when the spec changes.
                            val up = targetState > initialState
                            (slideInVertically(roll) { if (up) it else -it } +
                                    fadeIn(tween(120))) togetherWith (
                                    slideOutVertically(roll) { if (up) -it else it } +
                                            fadeOut(tween(120))
                                    ) using SizeTransform(clip = true)
                        }
                    },
                ) { char ->
                    Text(
                        text = char.toString(),
                        style = if (char.isDigit()) digitStyle else style,
                        color = color,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
