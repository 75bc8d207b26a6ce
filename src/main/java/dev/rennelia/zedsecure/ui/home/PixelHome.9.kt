/*
 * Builds the home screen's hero card, whose colors follow the connection state through animated
 * color targets. Under the state headline it shows either a compact facts row or the details
 * panel. The caller-owned infoExpanded flag drives two things together: the card's minimum height
 * and which of those two panels is shown. The callbacks are not called here; they are handed on to
 * the headline, PixelFacts and PixelDetailsPanel. The two springs at file level share one
 * stiffness, so the panel's scale and the card's resize move at the same pace.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * Used only as the scale-in spec for the details panel when it appears. Its stiffness matches
 * PanelSizeSpring so the scale and the size change stay in step.
 */
private val PanelSpring: SpringSpec<Float> = spring(stiffness = Spring.StiffnessMediumLow)

/**
 * Drives the SizeTransform between the facts row and the details panel. The IntSize visibility
 * threshold lets this integer-size spring settle once it is within that threshold of the target.
 * Because that transform uses clip = false, content that is scaling can draw outside the bounds
 * while they animate.
 */
private val PanelSizeSpring: SpringSpec<IntSize> =
    spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntSize.VisibilityThreshold)

/**
 * The rise spec only controls the headline's vertical slide. Tapping the headline fires
 * onStatusTap, and the open, close and refresh callbacks pass through unchanged to the child
 * panels.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelHeroCard(
    state: ConnectionState,
    info: NetworkInfo,
    infoExpanded: Boolean,
    compact: Boolean,
    rise: FiniteAnimationSpec<IntOffset>,
    onOpenInfo: (InfoFocus) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshAll: () -> Unit,
    onStatusTap: () -> Unit,
) {
    // The hero card carries the live state in its own colors.
    val container by animateColorAsState(pixelHeroTarget(state), label = "pixel-hero-bg")
    // Ink is used only by the headline, which sets its color explicitly.
    val ink by animateColorAsState(pixelHeroInkTarget(state), label = "pixel-hero-ink")
    // Sub becomes the card's contentColor, so text in the facts row and details panel picks it up
    // unless it sets its own color.
    val sub by animateColorAsState(pixelHeroSubTarget(state), label = "pixel-hero-sub")

    ElevatedCard(
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = container, contentColor = sub),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The door animation is declared inside this Box, so its state lives in the card's content
        // and restarts if the card leaves composition.
        Box(Modifier.fillMaxWidth()) {
            // Drawer-door height the card opens to while the details panel is shown.
            val door by animateDpAsState(
                targetValue = if (infoExpanded) 410.dp else 0.dp,
                label = "pixel-door",
            )
            // Padding comes before heightIn, so the minimum applies inside the padding. When
            // expanded, door animates from 0 to 410 dp, which makes the content at least 410 dp
            // and the card at least 410 + 18 + 18 = 446 dp tall. When collapsed, the minimum falls
            // back to 0 and the height follows the content.
            Column(
                Modifier
                    .padding(horizontal = 18.dp, vertical = 18.dp)
                    .heightIn(min = door),
            ) {
                // Keyed on state, so each new state swaps the label. The new label fades in over
                // 280 ms while rising from one third of its own height below. The old label fades
                // out in 160 ms. Each label remembers its own interaction source, and indication =
                // null means a tap shows no ripple.
                AnimatedContent(
                    targetState = state,
                    transitionSpec = {
                        fadeIn(tween(280)) + slideInVertically(rise) { it / 3 } togetherWith
                            fadeOut(tween(160))
                    },
                ) { s ->
                    Text(
                        stringResource(labelRes(s)),
                        style =
                            if (compact) MaterialTheme.typography.headlineSmallEmphasized
                            else MaterialTheme.typography.headlineMediumEmphasized,
                        color = ink,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        modifier =
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onStatusTap,
                            ),
                    )
                }

                // Details panel or the compact facts row; the size follows the panel spring.
                AnimatedContent(
                    targetState = infoExpanded,
                    transitionSpec = {
                        (fadeIn(tween(220, delayMillis = 60)) + scaleIn(PanelSpring, initialScale = 0.92f)) togetherWith
                            (fadeOut(tween(120)) + scaleOut(tween(160), targetScale = 0.96f)) using
                            SizeTransform(clip = false) { _, _ -> PanelSizeSpring }
                    },
                ) { expanded ->
                    if (expanded) {
                        // Only the expanded branch gets the 8 dp gap below the headline; the facts
                        // row sits directly beneath it.
                        Column {
                            Spacer(Modifier.height(8.dp))
                            PixelDetailsPanel(
                                info = info,
                                onCollapse = onCloseInfo,
                                onRefreshPing = onRefreshPing,
                                onRefreshPlace = onRefreshPlace,
                                onRefreshAll = onRefreshAll,
                            )
                        }
                    } else {
                        // PixelFacts receives onOpenInfo and chooses the InfoFocus itself. Opening
                        // the panel is therefore up to the caller, which flips infoExpanded.
                        PixelFacts(info, onOpenInfo)
                    }
                }
            }
        }
    }
}
