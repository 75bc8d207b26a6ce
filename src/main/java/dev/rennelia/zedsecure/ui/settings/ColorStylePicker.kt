/*
 * Draws two settings rows for theming: one chooses the palette-generation style, and the other
 * chooses an accent preset. Both are stateless. The current selection comes in as a parameter and
 * a tap only reports through a callback, so the highlight moves only after the caller passes the
 * new value back. Each row scrolls horizontally and is a selectable group whose items act as radio
 * buttons. All selection motion comes from animate*AsState targets keyed on a selected flag, so a
 * single change animates the old item out and the new one in at the same time.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.RoundedPolygon

import dev.rennelia.zedsecure.domain.model.ColorContrast
import dev.rennelia.zedsecure.domain.model.ColorStyle
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.color_style_expressive
import dev.rennelia.zedsecure.shared.resources.color_style_fidelity
import dev.rennelia.zedsecure.shared.resources.color_style_fruit_salad
import dev.rennelia.zedsecure.shared.resources.color_style_monochrome
import dev.rennelia.zedsecure.shared.resources.color_style_neutral
import dev.rennelia.zedsecure.shared.resources.color_style_rainbow
import dev.rennelia.zedsecure.shared.resources.color_style_sub
import dev.rennelia.zedsecure.shared.resources.color_style_title
import dev.rennelia.zedsecure.shared.resources.color_style_tonal
import dev.rennelia.zedsecure.shared.resources.color_style_vibrant
import dev.rennelia.zedsecure.shared.resources.color_style_zedsecure
import dev.rennelia.zedsecure.shared.resources.ic_check
import dev.rennelia.zedsecure.shared.resources.title_pref_accent
import dev.rennelia.zedsecure.ui.components.MorphingBlob
import dev.rennelia.zedsecure.ui.platform.draggableHorizontalScroll
import dev.rennelia.zedsecure.ui.theme.accentPresets
import dev.rennelia.zedsecure.ui.theme.readableOn
import dev.rennelia.zedsecure.ui.theme.zedColorScheme

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** One shape per accent swatch, cycled by preset index. */
private val AccentShapes = listOf(
    MaterialShapes.Cookie9Sided, MaterialShapes.Clover4Leaf, MaterialShapes.Sunny,
    MaterialShapes.Flower, MaterialShapes.Cookie6Sided, MaterialShapes.SoftBurst,
    MaterialShapes.Puffy, MaterialShapes.Cookie4Sided, MaterialShapes.Gem,
    MaterialShapes.PuffyDiamond,
)

/**
 * Exhaustive when over the enum with no else branch, so adding a ColorStyle entry fails to compile
 * until it gets a label here.
 */
val ColorStyle.label: StringResource
    get() = when (this) {
        ColorStyle.ZedSecure -> Res.string.color_style_zedsecure
        ColorStyle.TonalSpot -> Res.string.color_style_tonal
        ColorStyle.Vibrant -> Res.string.color_style_vibrant
        ColorStyle.Expressive -> Res.string.color_style_expressive
        ColorStyle.Rainbow -> Res.string.color_style_rainbow
        ColorStyle.FruitSalad -> Res.string.color_style_fruit_salad
        ColorStyle.Fidelity -> Res.string.color_style_fidelity
        ColorStyle.Neutral -> Res.string.color_style_neutral
        ColorStyle.Monochrome -> Res.string.color_style_monochrome
    }

/**
 * Picks the palette **algorithm** (distinct from the accent).
 * Each card is a mini preview of the palette that style produces.
 */
@Composable
fun ColorStylePicker(
    selected: ColorStyle,
    accent: Int,
    contrast: ColorContrast,
    onSelect: (ColorStyle) -> Unit,
) {
    // Derive light/dark from the actual surface color so the previews match the app's current theme.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // The outer column holds the heading text and then the scrolling row of preview cards, with
    // the vertical padding shared by both.
    SettingsSegment {
            Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp)) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(
                    stringResource(Res.string.color_style_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLargeEmphasized,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(Res.string.color_style_sub),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(14.dp))
            // selectableGroup makes the cards one radio group for accessibility. The scroll state
            // is remembered, so the row keeps its offset across recompositions but not after
            // leaving composition.
            Row(
                Modifier.fillMaxWidth().draggableHorizontalScroll(rememberScrollState()).selectableGroup()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cards follow the declaration order of ColorStyle.entries, so reordering the enum
                // reorders the picker.
                for (style in ColorStyle.entries) {
                    // A full scheme is built for every style, and each is cached until the style,
                    // accent, dark flag or contrast changes. For example, switching the app to a
                    // dark surface (luminance under 0.5) flips dark and rebuilds all previews
                    // once.
                    val preview = remember(style, accent, dark, contrast) { zedColorScheme(dark, accent, style, contrast) }
                    // Each card's click reports its own style, and only the card equal to selected
                    // is drawn as selected.
                    StyleCard(stringResource(style.label), preview, style == selected) { onSelect(style) }
                }
            }
            }
    }
}

@Composable
private fun StyleCard(name: String, scheme: ColorScheme, selected: Boolean, onClick: () -> Unit) {
    val motion = MaterialTheme.motionScheme
    // The corner radius animates from 18dp to 30dp on selection, so the selected card looks
    // rounder.
    val corner by animateDpAsState(
        if (selected) 30.dp else 18.dp,
        motion.fastSpatialSpec(),
        label = "style-corner",
    )
    // The main preview blob tilts to -14 degrees when selected and returns to 0 when deselected.
    val tilt by animateFloatAsState(
        if (selected) -14f else 0f,
        motion.defaultSpatialSpec(),
        label = "style-tilt",
    )
    // The shape is rebuilt on every frame of the corner animation and used for both clip and
    // border, so the outline always follows the clipped edge.
    val cardShape = androidx.compose.foundation.shape.RoundedCornerShape(corner)
    // The frame uses the app's own scheme, while everything inside the card uses the preview
    // scheme, so the outline matches the app even when the preview palette differs.
    val border = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    // Remembered so press and ripple state survive recomposition instead of resetting each frame.
    val source = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }

    Column(
        Modifier.width(92.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        // clip comes before background, border and selectable, so the fill, outline and ripple all
        // stay inside the rounded card shape.
        Box(
            Modifier
                .size(width = 92.dp, height = 108.dp)
                .clip(cardShape)
                .background(scheme.surfaceContainer)
                .border(width = if (selected) 3.dp else 1.dp, color = border, shape = cardShape)
                .selectable(
                    selected = selected,
                    interactionSource = source,
                    indication = ripple(),
                    role = Role.RadioButton,
                    onClick = onClick,
                ),
        ) {
            // Large primary-colored blob in the top-left corner, rotated by the tilt value.
            Box(
                Modifier
                    .offset(10.dp, 12.dp)
                    .size(56.dp)
                    .graphicsLayer { rotationZ = tilt }
                    .clip(MaterialShapes.Cookie9Sided.toShape())
                    .background(scheme.primary),
            )
            // Tertiary blob counter-rotates at twice the tilt, so when selected it ends at +28
            // degrees while the main blob is at -14.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset((-8).dp, 40.dp)
                    .size(34.dp)
                    .graphicsLayer { rotationZ = -tilt * 2f }
                    .clip(MaterialShapes.Clover4Leaf.toShape())
                    .background(scheme.tertiary),
            )
            // A static secondaryContainer pill along the bottom edge finishes the three-color
            // sample.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .offset(10.dp, (-12).dp)
                    .size(50.dp, 18.dp)
                    .clip(CircleShape)
                    .background(scheme.secondaryContainer),
            )
            // Only the selected card shows the check badge. It scales in and out with the same
            // fast spec as the corner.
            androidx.compose.animation.AnimatedVisibility(
                visible = selected,
                modifier = Modifier.align(Alignment.BottomEnd).offset((-8).dp, (-8).dp),
                enter = scaleIn(motion.fastSpatialSpec()),
                exit = scaleOut(motion.fastSpatialSpec()),
            ) {
                Box(
                    Modifier.size(24.dp).clip(CircleShape).background(scheme.primary),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    // The check is tinted with the preview's onPrimary, so it matches the primary
                    // badge behind it.
                    Icon(
                        painter = painterResource(Res.drawable.ic_check),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = scheme.onPrimary,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The label is limited to one line inside the fixed 92dp column. Selection is also
        // signalled by primary color and bold weight.
        Text(
            name,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

/**
 * Accent color picker. Each swatch morphs from a circle into its preset's shape
 * when selected and shows a checkmark.
 */
@Composable
fun AccentPicker(selected: Int, onSelect: (Int) -> Unit) {
    // Unlike the style row, the heading has its own horizontal padding and there is no subtitle.
    SettingsSegment {
            Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp)) {
            Text(
                stringResource(Res.string.title_pref_accent),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLargeEmphasized,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().draggableHorizontalScroll(rememberScrollState()).selectableGroup()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The selection value is the preset's index in accentPresets. selected is compared
                // to i, and onSelect receives i. Shapes repeat every ten presets, so for example
                // preset 12 gets AccentShapes[2], Sunny.
                accentPresets.forEachIndexed { i, preset ->
                    // Swatches always show the preset's light color, whatever the current theme.
                    AccentSwatch(
                        name = preset.name,
                        color = preset.light,
                        shape = AccentShapes[i % AccentShapes.size],
                        selected = i == selected,
                        onClick = { onSelect(i) },
                    )
                }
            }
            }
    }
}

@Composable
private fun AccentSwatch(
    name: String,
    color: Color,
    shape: RoundedPolygon,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val motion = MaterialTheme.motionScheme
    // morph goes from 0 to 1 on selection, moving the blob from shapeA (the circle) toward the
    // preset's shape.
    val morph by animateFloatAsState(if (selected) 1f else 0f, motion.defaultSpatialSpec(), label = "accent-morph")
    // Unselected swatches sit rotated -45 degrees and turn back to 0 as they become selected.
    val spin by animateFloatAsState(if (selected) 0f else -45f, motion.defaultSpatialSpec(), label = "accent-spin")
    // Unselected swatches are shrunk to 0.82 of their size, and selection grows them to full size
    // on the faster spec.
    val scale by animateFloatAsState(if (selected) 1f else 0.82f, motion.fastSpatialSpec(), label = "accent-scale")
    val source = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // The 50dp box is the touch target around the 48dp blob. The unbounded ripple's 26dp radius
    // reaches slightly past the box's 25dp half-width.
    Box(
        Modifier
            .size(50.dp)
            .selectable(
                selected = selected,
                interactionSource = source,
                indication = ripple(bounded = false, radius = 26.dp),
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Rotation and scale are applied in a graphics layer, so the animation changes only
        // drawing and not the layout size or the touch area.
        MorphingBlob(
            progress = morph,
            brush = SolidColor(color),
            modifier = Modifier
                .size(48.dp)
                .graphicsLayer {
                    rotationZ = spin
                    scaleX = scale
                    scaleY = scale
                },
            shapeA = MaterialShapes.Circle,
            shapeB = shape,
        )
        // The check carries the preset name as its content description, so the name is exposed
        // only while the swatch is selected.
        androidx.compose.animation.AnimatedVisibility(
            visible = selected,
            enter = scaleIn(motion.fastSpatialSpec()),
            exit = scaleOut(motion.fastSpatialSpec()),
        ) {
            // Tint the check so it stays readable on the accent color.
            Icon(
                painter = painterResource(Res.drawable.ic_check),
                contentDescription = name,
                modifier = Modifier.size(20.dp),
                tint = readableOn(color),
            )
        }
    }
}
