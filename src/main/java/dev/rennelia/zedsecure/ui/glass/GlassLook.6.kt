/*
 * Builds the small phone-screen thumbnail for a look choice, plus helpers around it. The
 * composable sizes and clips a box, fills its background for the light or dark preview, then
 * places bars and cards at fractional positions. A draw helper turns fractions of a DrawScope's
 * size into a rounded rectangle. Two pure helpers pass a glass-preference change through a
 * settings-updating callback.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.GlassMaterial
import dev.rennelia.zedsecure.domain.model.GlassPrefs

/** Miniature screen preview drawn inside a look choice. */
@Composable
private fun lookChoiceContent(selected: Boolean, c: GlassColors, shape: RoundedCornerShape, darkPreview: Boolean) {
    // Padding comes after choiceRing and before clip, so a selected preview is inset 2dp instead
    // of 0.5dp and its background is clipped inside that inset.
    Box(
        modifier = Modifier.size(width = 66.dp, height = 124.dp)
            .choiceRing(selected, c, shape)
            .padding(if (selected) 2.dp else 0.5.dp)
            .clip(shape)
            .background(if (darkPreview) Color.Black else Color(0xFFF2F2F7)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Colors flip with darkPreview so the pieces contrast with the black or near-white
        // background.
        val bar = if (darkPreview) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.75f)
        val card = if (darkPreview) Color(0xFF1C1C1E) else Color.White
        val glassFill = if (darkPreview) Color(0xCC505054) else Color(0xE6FFFFFF)

        Bit(0.12f, 0.12f, 0.46f, 0.05f, bar, 3.dp)

        // Two card rows, then the glass bar along the bottom.
        Bit(0.09f, 0.26f, 0.82f, 0.24f, card, 8.dp)
        Bit(0.09f, 0.55f, 0.82f, 0.16f, card, 8.dp)

        // The first and third arguments put the two glass pieces side by side: 0.09 + 0.64 ends at
        // 0.73, a 0.02 gap precedes 0.75, and 0.75 + 0.16 ends at 0.91, the cards' right edge
        // (0.09 + 0.82).
        Bit(0.09f, 0.86f, 0.64f, 0.09f, glassFill, 10.dp)
        Bit(0.75f, 0.86f, 0.16f, 0.09f, glassFill, 10.dp)
    }
}

/** Draws a rounded rectangle from fractional coordinates of the scope's size. */
private fun AppearanceCanvasBit(
    color: Color,
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    radius: Dp,
    scope: DrawScope,
) {
    // For a 200×400 scope with x = 0.1 and y = 0.25, topLeft is (20, 100); the radius converts to
    // pixels with the scope's density.
    scope.drawRoundRect(
        color = color,
        topLeft = Offset(scope.size.width * x, scope.size.height * y),
        size = Size(scope.size.width * w, scope.size.height * h),
        cornerRadius = CornerRadius(scope.run { radius.toPx() }),
    )
}

/**
 * The lambda rebuilds AppSettings from whatever settings onUpdate supplies, so change always
 * transforms that value's glass field.
 */
private fun edit(
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    change: (GlassPrefs) -> GlassPrefs,
) = onUpdate { it.copy(glass = change(it.glass)) }

/**
 * Only look is replaced; the other GlassPrefs fields carry over.
 */
private fun GlassPrefs.select(look: GlassMaterial) = copy(look = look)
