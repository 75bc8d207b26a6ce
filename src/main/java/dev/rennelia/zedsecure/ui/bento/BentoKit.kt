/*
 * The Bento design's shared primitives: the tinted card every tile is made of (with an optional
 * tilted polygon mark behind its content), pills, country flags, panels, the thin meter bar, label
 * rows, icon and polygon buttons, the page back button, tile index numbers, polygon badges,
 * captions, and the faint motif modifier. Colours come from Bento.colors, corners from
 * BentoShapes, type from BentoType.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.material3.toPath
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_arrow_back
import dev.rennelia.zedsecure.ui.components.countryColor
import dev.rennelia.zedsecure.ui.theme.readableOn
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** The outline of [shape] laid out on a [size]-pixel square. */
private fun polygonPath(shape: RoundedPolygon, size: Float): Path {
    val unit = shape.normalized()
    return Morph(unit, unit).toPath(0f, Path()).apply { transform(Matrix().apply { scale(size, size) }) }
}

/**
 * A Bento tile: [tone]'s fill behind [content], which takes the tone's ink. [decoration] draws a
 * large faint polygon tilted by [decorationRotation] at the top end corner (when motifs are on).
 */
@Composable
fun BentoCard(
    tone: BentoTone = Bento.colors.surfaceTone,
    modifier: Modifier = Modifier,
    shape: Shape = BentoShapes.card(),
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(BentoMetrics.pad()),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    decoration: RoundedPolygon? = null,
    decorationSize: Dp = 120.dp,
    decorationRotation: Float = 0f,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(shape)
            .background(tone.container)
            .then(
                if (decoration != null) {
                    Modifier.bentoMotif(decoration, tone.content, decorationSize, decorationRotation, Bento.prefs.motifs, 0.08f)
                } else Modifier,
            )
            .then(
                if (onClick != null) {
                    Modifier.clickable(remember { androidx.compose.foundation.interaction.MutableInteractionSource() }, ripple(color = tone.content), onClick = onClick)
                } else Modifier,
            )
            .padding(contentPadding),
        verticalArrangement = verticalArrangement,
    ) {
        CompositionLocalProvider(LocalContentColor provides tone.content) {
            content()
        }
    }
}

/** A rounded chip of [text] in [fg] on [bg], with an optional leading [dot] that may pulse. */
@Composable
fun BentoPill(
    text: String,
    bg: Color,
    fg: Color,
    modifier: Modifier = Modifier,
    dot: Color? = null,
    mono: Boolean = false,
    pulseDot: Boolean = false,
) {
    Row(
        modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) {
            val alpha = if (pulseDot) {
                val pulse by rememberInfiniteTransition(label = "pill-dot").animateFloat(
                    1f, 0.35f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pill-dot-alpha",
                )
                pulse
            } else 1f
            Box(Modifier.size(7.dp).graphicsLayer { this.alpha = alpha }.background(dot, CircleShape))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            color = fg,
            style = BentoType.caption().let { if (mono) it.copy(fontFamily = FontFamily.Monospace) else it },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A rounded badge for a two-letter country [code]: the letters in [ink] on [fill] (a colour of the
 * country's own when unspecified). [width]×[height] default to a [size] square.
 */
@Composable
fun BentoFlag(
    code: String,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    radius: Dp = 8.dp,
    width: Dp = size,
    height: Dp = size,
    fill: Color = Color.Unspecified,
    ink: Color = Color.Unspecified,
) {
    val back = if (fill.isSpecified) fill else countryColor(code)
    val letters = if (ink.isSpecified) ink else readableOn(back)
    val side = if (width < height) width else height
    Box(
        modifier.size(width, height).clip(RoundedCornerShape(radius)).background(back),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            code.uppercase().take(2),
            color = letters,
            fontWeight = FontWeight.Bold,
            fontSize = (side.value * 0.46f).sp,
            lineHeight = (side.value * 0.5f).sp,
            maxLines = 1,
        )
    }
}

/** A plain panel: [background] behind [content] drawn in [contentColor]. */
@Composable
fun BentoPanel(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    background: Color,
    contentColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.clip(BentoShapes.card()).background(background).padding(padding)) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

/** A thin meter filled to [value] (0..1) in the colour named by [tone] ("blue", "lime", "yellow", ...). */
@Composable
fun BentoMiniBar(value: Float, tone: String, modifier: Modifier = Modifier) {
    val c = Bento.colors
    val fill = when (tone) {
        "blue" -> c.blue.content
        "violet" -> c.violet.content
        "cyan" -> c.cyan.content
        "pink" -> c.pink.content
        "coral" -> c.coral.content
        "yellow" -> c.mid
        "good" -> c.good
        "bad" -> c.bad
        else -> c.lime
    }
    Box(modifier.height(6.dp).clip(CircleShape).background(c.surface2)) {
        Box(Modifier.fillMaxWidth(value.coerceIn(0f, 1f)).height(6.dp).clip(CircleShape).background(fill))
    }
}

/** An upper-case caption over its value, as in the network facts. */
@Composable
fun BentoIpRow(label: String, value: String) {
    val c = Bento.colors
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label.uppercase(), style = BentoType.caption(), color = c.muted, maxLines = 1)
        Text(value, style = BentoType.body(), color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** A round icon button of [size] on [container] with the [icon] in [tint]. */
@Composable
fun BentoIconButton(
    icon: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    container: Color = Bento.colors.surface2,
    tint: Color = Bento.colors.ink,
    size: Dp = 40.dp,
) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(container)
            .clickable(role = Role.Button, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), contentDescription, Modifier.size(size * 0.5f), tint = tint)
    }
}

/** An icon button shaped like the polygon [shape], filled with [color], the icon in [content]. */
@Composable
fun MotifButton(
    shape: RoundedPolygon,
    color: Color,
    content: Color,
    icon: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(size)
            .clip(shape.toShape())
            .background(color)
            .clickable(role = Role.Button, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), contentDescription, Modifier.size(size * 0.48f), tint = content)
    }
}

/** The back arrow at the top of a Bento page. */
@Composable
fun BentoBackButton(onBack: () -> Unit) {
    val c = Bento.colors
    BentoIconButton(Res.drawable.ic_arrow_back, "", onBack, container = c.surface, tint = c.ink, size = 44.dp)
}

/** A tile's 1-based number, two digits, in [color]. */
@Composable
fun BentoIndex(ordinal: Int, color: Color) {
    Text(
        ordinal.toString().padStart(2, '0'),
        color = color.copy(alpha = 0.75f),
        style = BentoType.caption().copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold),
    )
}

/** A polygon badge of [size] turned by [rotation] degrees, holding [icon] in [content]. */
@Composable
fun BentoBadge(
    shape: RoundedPolygon,
    container: Color,
    content: Color,
    icon: DrawableResource,
    size: Dp,
    modifier: Modifier = Modifier,
    rotation: Float = 0f,
) {
    Box(
        modifier
            .size(size)
            .drawWithCache {
                val path = polygonPath(shape, this.size.minDimension)
                onDrawBehind { rotate(rotation) { drawPath(path, container) } }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), null, Modifier.size(size * 0.46f), tint = content)
    }
}

/** A muted upper-case caption above a group. */
@Composable
fun BentoCaption(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier, color = Bento.colors.muted, style = BentoType.caption(), maxLines = 1)
}

/** One line of Bento text that ellipsizes. */
@Composable
fun BentoText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    Text(text, modifier, color = color, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Draws a large faint [shape] of [size] behind the content, turned by [rotationDegrees], with its
 * centre [offsetX]/[offsetY] in from the top end corner (a quarter of its size when null). Nothing is
 * drawn when not [enabled].
 */
fun Modifier.bentoMotif(
    shape: RoundedPolygon,
    color: Color,
    size: Dp,
    rotationDegrees: Float = 0f,
    enabled: Boolean = true,
    opacity: Float = 0.1f,
    offsetX: Dp? = null,
    offsetY: Dp? = null,
): Modifier =
    if (!enabled) this
    else this.drawWithCache {
        val side = size.toPx()
        val path = polygonPath(shape, side)
        val cx = this.size.width - (offsetX?.toPx() ?: (side / 4))
        val cy = offsetY?.toPx() ?: (side / 4)
        val ink = color.copy(alpha = color.alpha * opacity)
        onDrawBehind {
            translate(cx - side / 2, cy - side / 2) {
                rotate(rotationDegrees, Offset(side / 2, side / 2)) { drawPath(path, ink) }
            }
        }
    }
