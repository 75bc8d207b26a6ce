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
 * Performs no retry or navigation itself: the three buttons only invoke onShowLogs, onRetry and
 * onOtherServer supplied by the caller.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelErrorCard(
    error: String?,
    onRetry: () -> Unit,
    onOtherServer: () -> Unit,
    onShowLogs: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // A null or blank error skips classification entirely, leaving fault null so the title and
    // headline fall back to the generic strings below.
    val fault = error?.takeIf { it.isNotBlank() }?.let { ConnectionFault.classify(it) }
    // known is true only for a classified fault whose cause is not Unknown. It gates the numbered
    // steps and decides which text the details block shows.
    val known = fault != null && fault.cause != ConnectionFault.Cause.Unknown

    // A quick horizontal shake whenever the error changes.
    val shake = remember { Animatable(0f) }
    // Keyed on error, so the details block collapses again whenever a new error arrives.
    val rawOpen = remember(error) { mutableStateOf(false) }
    LaunchedEffect(error) {
        // Runs on first composition and again on every error change, stepping through decaying
        // offsets of 12, -10, 7, -4, 2 and 0 at 55 ms each, about 330 ms in total. A new error
        // cancels the running sequence and restarts it from wherever the offset currently is.
        for (v in listOf(12f, -10f, 7f, -4f, 2f, 0f)) shake.animateTo(v, animationSpec = tween(55))
    }
    // The shake offsets are in dp, so they are multiplied by density to get the pixels
    // translationX expects; at density 3 the first offset of 12 becomes 36 px.
    val density = LocalDensity.current

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { translationX = shake.value * density.density },
        shape = RoundedCornerShape(44.dp),
        color = cs.errorContainer,
        contentColor = cs.onErrorContainer,
    ) {
        // verticalScroll lets long step lists and expanded details scroll inside the full-size
        // card instead of being clipped.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = cs.error,
                contentColor = cs.onError,
            ) {
                Icon(
                    imageVector = Icons.Rounded.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.padding(15.dp).size(26.dp),
                )
            }

            Text(
                text = fault?.title ?: "Something isn't right",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = fault?.headline ?: "This server isn't responding. Check it's online and your key is right.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Numbered steps for a recognised fault.
            if (known && fault != null) {
                Spacer(Modifier.height(2.dp))
                // Step badges are one-based: index 0 is shown as 1, index 1 as 2.
                fault.steps.forEachIndexed { i, step ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Colours are inverted from the card, so each badge reads as a filled dot
                        // with the card colour as its text.
                        Surface(
                            modifier = Modifier.size(18.dp),
                            shape = CircleShape,
                            color = cs.onErrorContainer,
                            contentColor = cs.errorContainer,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("${i + 1}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                        }
                        Text(step, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onShowLogs) { Text("Show logs") }
                FilledTonalButton(onClick = onRetry) { Text("Try again") }
            }

            OutlinedButton(onClick = onOtherServer, modifier = Modifier.fillMaxWidth()) {
                Text("Use a different server")
            }

            // Raw error text, collapsed until opened.
            if ((known && !fault?.detail.isNullOrBlank()) ||
                (!known && !error.isNullOrBlank() && known==false)
            ) {
                // For a recognised fault the block shows the fault's detail text; otherwise it
                // shows the unclassified error string exactly as received.
                val raw = if (known) fault?.detail else error
                // Tapping anywhere on the strip flips rawOpen, which drives both the arrow
                // direction and the AnimatedVisibility below.
                Surface(
                    onClick = { rawOpen.value = !rawOpen.value },
                    shape = RoundedCornerShape(12.dp),
                    color = cs.onErrorContainer.copy(alpha = 0.08f),
                    contentColor = cs.onErrorContainer,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("Show details", style = MaterialTheme.typography.labelSmall)
                        // The weighted spacer pushes the arrow to the far end of the row.
                        Spacer(Modifier.weight(1f))
                        Icon(
                            imageVector = if (rawOpen.value) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
                // raw is nullable, so orEmpty gives an empty string rather than null to the Text.
                AnimatedVisibility(visible = rawOpen.value) {
                    Text(
                        text = raw.orEmpty(),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
        }
    }
}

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
