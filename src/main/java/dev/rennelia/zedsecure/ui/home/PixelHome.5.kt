/*
 * Renders two home-screen pieces. The first is an error card that runs a raw error string through
 * ConnectionFault.classify and shows a title, a headline, numbered fix steps and an expandable
 * raw-text block. The second is a pressable server row whose corner radii and arrow angle animate
 * from its press state. The error card shakes sideways each time its error value changes, and it
 * hands logs, retry and switch-server actions back through callbacks. Both composables are driven
 * by their parameters plus locally remembered animation and toggle state.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.core.ConnectionFault

/**
 * One server as a pressable card whose corners and trailing arrow animate while pressed.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelServerRow(
    name: String,
    detail: String,
    locked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // While pressed the top corners tighten and the bottom corners open up.
    val interaction = remember { MutableInteractionSource() }
    // Pressed state is read from the same interaction source handed to the Surface below, so it
    // follows presses anywhere on the card.
    val pressed by interaction.collectIsPressedAsState()
    // While pressed, the top corners go from 28 to 18 dp and the bottom corners from 6 to 14 dp,
    // so the four radii move closer together. All three animations share the theme's fast spatial
    // spec.
    val top by animateDpAsState(if (pressed) 18.dp else 28.dp, MaterialTheme.motionScheme.fastSpatialSpec(), label = "pixel-row-top")
    val bottom by animateDpAsState(if (pressed) 14.dp else 6.dp, MaterialTheme.motionScheme.fastSpatialSpec(), label = "pixel-row-bottom")
    // The forward arrow turns 45 degrees while pressed; the lock icon shown for locked rows is
    // never rotated.
    val turn by animateFloatAsState(if (pressed) 45f else 0f, MaterialTheme.motionScheme.fastSpatialSpec(), label = "pixel-row-turn")

    // RoundedCornerShape takes top-start, top-end, bottom-end and bottom-start, so top feeds the
    // first two corners and bottom the last two.
    val shape = RoundedCornerShape(top, top, bottom, bottom)

    // locked only swaps the trailing icon; the card stays clickable and onClick still fires for
    // locked rows.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = cs.surfaceContainerHigh,
        interactionSource = interaction,
    ) {
        // The rounded shape belongs to the surface; the content itself is a plain ListItem.
        ListItem(
            headlineContent = { Text(name) },
            supportingContent = if (detail.isNotBlank()) {
                { Text(detail, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace) }
            } else {
                // A blank detail passes null, so ListItem lays out without reserving an empty
                // supporting line.
                null
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.Rounded.Computer,
                    contentDescription = null,
                    tint = cs.onSurfaceVariant,
                )
            },
            trailingContent = {
                if (locked) {
                    // The lock takes the arrow's place, so a locked row shows no forward
                    // affordance.
                    Icon(Icons.Rounded.Lock, null, tint = cs.onSurfaceVariant)
                } else {
                    // ArrowForward is auto-mirrored, so it points along the reading direction in
                    // right-to-left layouts too.
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowForward,
                        null,
                        modifier = Modifier.rotate(turn),
                        tint = cs.onSurfaceVariant,
                    )
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}
