/*
 * Renders the settings control that picks one of four app designs, each shown as a miniature
 * mock-up tile. When the glass look is active, a glass-styled row takes over. Otherwise the
 * Material path wraps four DesignCard tiles in a SettingsSegment with a title and subtitle. Both
 * paths are stateless: they read `selected` and report taps through `onSelect`, so the caller must
 * store the choice and recompose for the highlight to move. The preview composables are shared by
 * both pickers, so changing one preview changes both.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_design_name
import dev.rennelia.zedsecure.shared.resources.home_design_bento
import dev.rennelia.zedsecure.shared.resources.home_design_old
import dev.rennelia.zedsecure.shared.resources.home_design_pixel
import dev.rennelia.zedsecure.shared.resources.home_design_sub
import dev.rennelia.zedsecure.shared.resources.home_design_title
import dev.rennelia.zedsecure.shared.resources.ic_check
import dev.rennelia.zedsecure.ui.bento.BentoDesignPreview
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.glass.GlassDesignPreview
import dev.rennelia.zedsecure.ui.glass.GlassRadio
import dev.rennelia.zedsecure.ui.glass.GlassType
import dev.rennelia.zedsecure.ui.theme.ZedGradients

/** Lets the user pick the app design from four preview tiles; uses the glass-styled picker while the glass look is active. */
@Composable
fun AppDesignPicker(selected: AppDesign, onSelect: (AppDesign) -> Unit) {
    // The check runs on every recomposition, so flipping Glass.active swaps the whole picker. The
    // early return keeps any Material layout from being composed alongside the glass one.
    if (Glass.active) { GlassDesignPicker(selected = selected, onSelect = onSelect); return }
    SettingsSegment {
        Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp)) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(
                    stringResource(Res.string.home_design_title),
                    style = MaterialTheme.typography.bodyLargeEmphasized, color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(Res.string.home_design_sub),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(14.dp))
            // selectableGroup marks the four radio-role tiles as one set of exclusive options for
            // accessibility. Each card takes weight(1f), so the four split what is left after 12dp
            // side padding and three 8dp gaps equally.
            Row(Modifier.fillMaxWidth().selectableGroup().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A card is highlighted only when `selected` equals its own enum value. At most
                // one card shows the check, and none does if `selected` matches none of the four.
                DesignCard(stringResource(Res.string.glass_design_name), selected == AppDesign.Glass, Modifier.weight(1f), { onSelect(AppDesign.Glass) }) { GlassDesignPreview() }
                DesignCard(stringResource(Res.string.home_design_bento), selected == AppDesign.Bento, Modifier.weight(1f), { onSelect(AppDesign.Bento) }) { BentoPreviewCard() }
                DesignCard(stringResource(Res.string.home_design_pixel), selected == AppDesign.Pixel, Modifier.weight(1f), { onSelect(AppDesign.Pixel) }) { PixelPreview() }
                DesignCard(stringResource(Res.string.home_design_old), selected == AppDesign.Old, Modifier.weight(1f), { onSelect(AppDesign.Old) }) { OldPreview() }
            }
        }
    }
}
/**
 * Selection is shown four ways at once: an animated corner radius, a thicker primary border, a
 * scaled-in check badge and a bold primary label.
 */
@Composable private fun DesignCard(name: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit, preview: @Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The radius eases between 20dp and 32dp with the theme's fast spatial spec. The shape on the
    // next line is rebuilt from the current animated value on each frame.
    val corner by animateDpAsState(if (selected) 32.dp else 20.dp, MaterialTheme.motionScheme.fastSpatialSpec(), label = "design-corner")
    val shape = RoundedCornerShape(corner)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // clip comes before background and selectable, so the surface colour, the preview and the
        // ripple stay inside the rounded outline. The border is given the same shape so it traces
        // that outline.
        Box(Modifier.fillMaxWidth().height(150.dp).clip(shape).background(cs.surface)
            .border(if (selected) 3.dp else 1.dp, if (selected) cs.primary else cs.outlineVariant, shape)
            .selectable(selected, interactionSource = remember { MutableInteractionSource() }, indication = ripple(), role = Role.RadioButton, onClick = onClick),
            contentAlignment = Alignment.TopStart) {
            // The preview is composed before the badge, so the badge draws on top of it.
            preview()
            // The badge exists only while selected and scales in from zero. The offset of (-10,
            // 10) places it 10dp inside the tile's top-right corner.
            androidx.compose.animation.AnimatedVisibility(
                selected,
                Modifier.align(Alignment.TopEnd).offset((-10).dp, 10.dp),
                enter = scaleIn(MaterialTheme.motionScheme.fastSpatialSpec(), 0f),
                exit = scaleOut(MaterialTheme.motionScheme.fastSpatialSpec(), 0f),
            ) {
                Box(Modifier.size(26.dp).clip(CircleShape).background(cs.primary), Alignment.Center) {
                    Icon(painterResource(Res.drawable.ic_check), null, Modifier.size(16.dp), tint = cs.onPrimary)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The label repeats the selection cue in colour and weight, so the choice is visible even
        // when the previews look alike.
        Text(name, style = MaterialTheme.typography.labelLarge, color = if (selected) cs.primary else cs.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}
/**
 * Builds a miniature with a top pill, a large container holding a 12-sided cookie and a text bar,
 * a full-width bar, and a pair of half-width buttons.
 */
@Composable private fun PixelPreview() {
    val cs = MaterialTheme.colorScheme
    // Only the middle container is weighted, so it absorbs whatever height the fixed rows leave.
    // In a 150dp tile, 150 minus 14 padding is 136; minus 36 for the fixed rows and 12 for three
    // 4dp gaps, that leaves 88dp.
    Column(Modifier.fillMaxSize().padding(7.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The outer box reserves a 10dp row, while the 8dp pill inside sits at its top start with
        // a 6dp inset.
        Box(Modifier.fillMaxWidth().height(10.dp).padding(horizontal = 6.dp)) { Box(Modifier.size(26.dp, 8.dp).clip(CircleShape).background(cs.surfaceContainerHigh)) }
        Column(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(16.dp)).background(cs.surfaceContainer),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(42.dp).clip(MaterialShapes.Cookie12Sided.toShape()).background(cs.primary))
            Spacer(Modifier.height(6.dp))
            Box(Modifier.size(40.dp, 5.dp).clip(CircleShape).background(cs.onSurface.copy(0.7f)))
        }
        Box(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp)).background(cs.surfaceContainerHigh))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // The inner corners of the two buttons are 2dp and the outer corners 6dp, so the pair
            // reads as one split control.
            Box(Modifier.weight(1f).height(12.dp).clip(RoundedCornerShape(topStart = 6.dp, topEnd = 2.dp, bottomEnd = 2.dp, bottomStart = 6.dp)).background(cs.surfaceContainerHigh))
            Box(Modifier.weight(1f).height(12.dp).clip(RoundedCornerShape(topStart = 2.dp, topEnd = 6.dp, bottomEnd = 6.dp, bottomStart = 2.dp)).background(cs.surfaceContainerHigh))
        }
    }
}
/**
 * The Bento ground colour fills the whole tile first, so the tile's own background does not show
 * around BentoDesignPreview.
 */
@Composable private fun BentoPreviewCard() {
    Box(Modifier.fillMaxSize().background(Bento.colors.ground), Alignment.TopStart) { BentoDesignPreview() }
}
@Composable private fun OldPreview() {
    // Miniature of the old design: gradient cookie badge, two pills, then two full-width bars.
    val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Spacer(Modifier.height(4.dp))
        // The badge is painted with the ZedGradients.idle brush and a fixed white letter, so it
        // does not follow the colour scheme.
        Box(Modifier.size(62.dp).clip(MaterialShapes.Cookie9Sided.toShape()).background(ZedGradients.idle), Alignment.Center) {
            Text("Z", color = Color.White, style = MaterialTheme.typography.titleLargeEmphasized)
        }
        Spacer(Modifier.height(2.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(7.dp)).background(cs.surfaceContainerHighest))
            Box(Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(7.dp)).background(cs.surfaceContainerHighest))
        }
        Box(Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(7.dp)).background(cs.primaryContainer))
        Box(Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(9.dp)).background(cs.primary))
    }
}

/**
 * Shows the same four choices in glass styling, without the segment wrapper or title. Selection is
 * shown by border width and colour plus a GlassRadio, and there is no ripple, corner animation or
 * badge.
 */
@Composable
private fun GlassDesignPicker(selected: AppDesign, onSelect: (AppDesign) -> Unit) {
    val c = Glass.colors
    Row(Modifier.fillMaxWidth().selectableGroup().padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Third value picks the preview drawn inside the tile.
        listOf(
            Triple(AppDesign.Glass, Res.string.glass_design_name, 0),
            Triple(AppDesign.Bento, Res.string.home_design_bento, 1),
            Triple(AppDesign.Pixel, Res.string.home_design_pixel, 2),
            Triple(AppDesign.Old, Res.string.home_design_old, 3),
        ).forEach { (design, label, kind) ->
            val on = selected == design
            // The corner radius stays fixed at 13dp whether the tile is on or off.
            val shape = RoundedCornerShape(13.dp)
            // The selectable sits on the whole column, so tapping the label or the radio also
            // selects the tile. The list order never changes, so each positional remember keeps
            // its own interaction source.
            Column(Modifier.weight(1f).selectable(on, interactionSource = remember { MutableInteractionSource() }, indication = null, role = Role.RadioButton, onClick = { onSelect(design) }),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The padding equals the border width and is applied before the inner clip, so the
                // preview is inset and never paints over the border. For example, a selected
                // tile's 2dp border leaves a 116dp-tall preview area.
                Box(Modifier.fillMaxWidth().height(120.dp).border(if (on) 2.dp else 0.5.dp, if (on) c.tint else c.separator, shape).padding(if (on) 2.dp else 0.5.dp).clip(shape), Alignment.TopStart) {
                    // Values 0, 1 and 2 map to the glass, Bento and Pixel previews. Any other
                    // value falls through to OldPreview.
                    when (kind) {
                        0 -> GlassDesignPreview()
                        1 -> BentoPreviewCard()
                        2 -> PixelPreview()
                        else -> OldPreview()
                    }
                }
                // maxLines = 1 keeps every label to one line, so a long name cannot push its radio
                // lower than the others.
                Text(stringResource(label), style = GlassType.caption().copy(fontWeight = FontWeight.Medium), color = c.label, maxLines = 1)
                // GlassRadio receives only the on/off state. Taps reach onSelect through the
                // column's selectable, not through the radio.
                GlassRadio(on)
            }
        }
    }
}
