/*
 * Draws the settings header: a faint, rotated shape bleeding off the top-right corner behind a
 * title and tagline column, with a tappable mark on the right. The mark keeps a saved index into
 * HeroShapes and a transient progress fraction, and MorphingBlob blends shape index toward shape
 * index+1 by that fraction. A tap starts at most one morph coroutine, which drives progress from 0
 * to 1 and then advances the index and resets progress together. Each tap also starts a separate
 * rotation spring that adds 72 degrees. Under reduceMotion both coroutines are bypassed and the
 * tap just advances the index.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_zed_glyph
import dev.rennelia.zedsecure.ui.components.MorphingBlob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * The shapes the hero glyph cycles through, one step per tap, wrapping around at the end.
 */
private val HeroShapes = listOf(
    MaterialShapes.Cookie12Sided,
    MaterialShapes.Clover8Leaf,
    MaterialShapes.SoftBurst,
    MaterialShapes.Flower,
    MaterialShapes.Sunny,
    MaterialShapes.Cookie9Sided,
    MaterialShapes.Puffy,
)

/**
 * The title and tagline are shown as given, and reduceMotion is passed straight through to
 * HeroMark; the caller's modifier is applied to the outer Box before fillMaxWidth.
 */
@Composable
fun SettingsHero(title: String, tagline: String, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The big background bubble: big, pushed off the top-right, very faint, STATIC (still),
        // layered behind the title row.
        Box(
            Modifier
                // Top-right, large, faint, and rotated, but STATIC so the title/glyph always win.
                .align(Alignment.TopEnd)
                .layout { measurable, _ ->
                    val size = 230.dp.roundToPx()
                    // Constraints.fixed forces a 230dp square whatever the parent allows. The
                    // zero-size box sits at the right edge, so x = 70 - 230 = -160dp puts 70dp of
                    // the shape past the right edge, and y = -36dp lifts its top 36dp above the
                    // hero.
                    val p = measurable.measure(Constraints.fixed(size, size))
                    // Bleed it hard off the top-right: most of it sits past the edge, not just
                    // the corner. The zero-size layout keeps it from affecting the title row.
                    layout(0, 0) { p.placeRelative(70.dp.roundToPx() - size, (-36).dp.roundToPx()) }
                }
                .graphicsLayer { rotationZ = 16f; alpha = 0.08f }
                .clip(MaterialShapes.Cookie9Sided.toShape())
                .background(cs.primary),
        )

        // Title (display hierarchy) + tagline anchored at the top-left, the glyph floating to its right.
        Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 16.dp, top = 22.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width left after the 12dp spacer and the
            // 112dp mark, so a long title wraps instead of pushing the mark out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, style = MaterialTheme.typography.displayMediumEmphasized, color = cs.onSurface)
                Spacer(Modifier.height(6.dp))
                // The tagline uses a smaller style and the muted onSurfaceVariant color, placed
                // 6dp below the title.
                Text(tagline, style = MaterialTheme.typography.titleMedium, color = cs.onSurfaceVariant)
            }
            Spacer(Modifier.width(12.dp))
            // The mark has a fixed 112dp size and is centered vertically against the whole text
            // column by the Row's CenterVertically.
            HeroMark(reduceMotion = reduceMotion)
        }
    }
}

/**
 * The tappable hero mark. Resting: a still shape on a primary-to-tertiary gradient with the glyph
 * centered. On mount it springs from a slight tilt to rest. Each tap morphs it to the next shape
 * through a [MorphingBlob] blend while it spins a further 72 degrees. reduceMotion skips the mount
 * spin and swaps the shape instantly without morphing or spinning.
 */
@Composable
private fun HeroMark(reduceMotion: Boolean) {
    // The theme colors are read here for the gradient brush and the glyph tint.
    val cs = MaterialTheme.colorScheme
    // STABLE index semantics (not a moving pair): the morph always runs index -> index+1, then the
    // index advances with progress snapped back to 0.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // progress uses plain remember, not rememberSaveable. After recreation the index is restored
    // but progress restarts at 0, so the mark comes back showing its resting shape.
    var progress by remember { mutableFloatStateOf(0f) }
    // Single-flight: exactly ONE morph is in flight at a time; taps during a morph only add spin.
    // The index advance happens inside the morph job's own completion, so [index, index+1] always
    // pairs adjacent shapes.
    var morph by remember { mutableStateOf<Job?>(null) }
    // This scope belongs to the composition, so the morph and spin coroutines are cancelled when
    // HeroMark leaves it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val haptics = androidx.compose.ui.platform.LocalHapticFeedback.current
    // Rotation in degrees: starts tilted (flat under reduceMotion), and each tap adds 72 degrees.
    val rotation = remember { androidx.compose.animation.core.Animatable(if (reduceMotion) 0f else -56f) }
    // Mount moment: sweep the shape around to rest. Runs once on compose; reduceMotion (already at
    // 0 = final pose) skips.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // With a damping ratio of 0.5 the tilt visibly overshoots past 0 before it settles. The
        // effect is keyed on Unit, so changing reduceMotion later does not run it again.
        if (!reduceMotion) rotation.animateTo(0f, androidx.compose.animation.core.spring(dampingRatio = 0.5f, stiffness = 200f))
    }
    // The brush rides the live primary/tertiary (invalidates on a theme swap).
    val brush = androidx.compose.runtime.remember(cs.primary, cs.tertiary) {
        // The brush is rebuilt only when primary or tertiary changes.
        androidx.compose.ui.graphics.Brush.linearGradient(listOf(cs.primary, cs.tertiary))
    }
    // clearAndSetSemantics {} keeps the decorative mark out of the accessibility tree.
    val tapInteraction = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // The box is the same 112dp size as the blob, so the whole shape area takes taps.
    Box(
        Modifier.size(112.dp)
            .clearAndSetSemantics {}
            .clickable(
                interactionSource = tapInteraction,
                indication = null,
                role = androidx.compose.ui.semantics.Role.Image,
            ) {
                // The haptic fires on every tap, including reduce-motion taps and taps made while
                // a morph is running.
                haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                if (reduceMotion) {
                    // The modulo wraps the index: with seven shapes, index 6 goes back to 0.
                    index = (index + 1) % HeroShapes.size
                    return@clickable
                }
                // If a morph is already animating, don't launch a second one on top; just accept the
                // tap (the spin below still retargets) and let the in-flight morph resolve. Otherwise
                // start ONE morph; on its end, advance the index and re-pose at 0 progress atomically.
                if (morph?.isActive != true) {
                    // isActive != true holds both when morph is null on the first tap and when the
                    // previous job has finished or been cancelled.
                    morph = scope.launch {
                        // animate suspends until the spring settles. Because of this, the index
                        // swap below runs only after progress has come to rest at 1.
                        animate(
                            initialValue = 0f, targetValue = 1f,
                            animationSpec = androidx.compose.animation.core.spring(
                                dampingRatio = 0.7f,
                                stiffness = 420f),
                        ) { v, _ -> progress = v }
                        // Snapshot.withMutableSnapshot so a frame never paints [index mid-flip, progress
                        // stale] in a torn pair.
                        androidx.compose.runtime.snapshots.Snapshot.withMutableSnapshot {
                            // Advancing inside the same snapshot as the reset means the next frame
                            // shows shape index+1 at progress 0. That is the same picture the
                            // finished blend ended on.
                            index = (index + 1) % HeroShapes.size
                            progress = 0f
                        }
                    }
                }
                // Spin alongside the morph; animateTo retargets the spring from the current value.
                // graphicsLayer { rotationZ } is applied at draw time (no recompose).
                scope.launch {
                    // The target is read from the current value, not the previous target. For
                    // example, a first tap aims at 72; if a second tap comes when the value is at
                    // 30, it retargets to 102, so quick taps add less than 72 each. The angle is
                    // never wrapped and keeps growing.
                    rotation.animateTo(rotation.value + 72f,
                        androidx.compose.animation.core.spring(
                            dampingRatio = 0.45f,
                            stiffness = 200f,
                        ))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Blend from the current shape toward the next one by `progress`.
        MorphingBlob(
            progress = progress,
            brush = brush,
            modifier = Modifier
                .size(112.dp)
                .graphicsLayer { rotationZ = rotation.value },
            shapeA = HeroShapes[index],
            shapeB = HeroShapes[(index + 1) % HeroShapes.size],
        )
        // The glyph has a null content description, fitting a decorative mark. It is tinted
        // onPrimary so it stands out on the primary-to-tertiary gradient.
        Icon(painterResource(Res.drawable.ic_zed_glyph), null, Modifier.size(58.dp), tint = cs.onPrimary)
    }
}
