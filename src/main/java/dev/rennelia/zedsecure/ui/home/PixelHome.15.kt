/*
 * Draws a tappable server row for the home screen: a spinning chip, two lines of text and a
 * chevron, all inside one Surface. The caller supplies name, detail and locked, and any null text
 * falls back to a localized string. The locked flag chooses both the chip icon and the fallback
 * hint. The whole row is one Surface, so a tap anywhere calls onClick, and no child handles clicks
 * itself. The rotation state is local to this composable, so each row animates on its own and
 * starts again from 0 when it enters composition.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_no_config_body
import dev.rennelia.zedsecure.shared.resources.home_select_config
import dev.rennelia.zedsecure.shared.resources.home_tap_to_change
import dev.rennelia.zedsecure.shared.resources.home_tap_to_change_vault
import dev.rennelia.zedsecure.shared.resources.ic_chevron_right
import dev.rennelia.zedsecure.shared.resources.ic_encrypted
import dev.rennelia.zedsecure.shared.resources.ic_public
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Pixel server row: the configuration's name and detail, or a placeholder when no
 * configuration is selected. The spinning cookie chip holds an encrypted icon while
 * locked, or the globe otherwise.
 */
@Composable
private fun PixelServerRow(
    name: String?,
    detail: String?,
    locked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Slow clockwise turn.
    val t = rememberInfiniteTransition()
    // Linear from 0 to 360 over 60,000 ms gives 6 degrees per second, so the angle is 90 at 15 s.
    // Each repeat restarts at 0, which is the same orientation as 360, so the loop has no visible
    // jump.
    val turn by t.animateFloat(0f, 360f, infiniteRepeatable(tween(60_000, easing = LinearEasing)))
    // Clicks are handled only here. The inner boxes and icons add no click handlers, so every part
    // of the row leads to the same onClick.
    Surface(
        onClick = onClick, modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp), color = cs.surfaceContainerLow,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip spins and shows an encrypted glyph while locked, the public
            // globe otherwise.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // matchParentSize lets the cookie fill the fixed 44 dp box without changing its
                // measured size. The Icon is a sibling drawn after it, so the icon sits on top.
                Box(
                    Modifier
                        .matchParentSize()
                        // The rotation is applied on its own layer before clipping,
                        // so the cookie shape turns while the icon stays upright.
                        .graphicsLayer { rotationZ = turn }
                        .clip(MaterialShapes.Cookie4Sided.toShape())
                        .background(cs.primary),
                )
                // A null content description marks the icon as decorative, so the text lines carry
                // the meaning for accessibility.
                Icon(
                    painterResource(
                        if (locked) Res.drawable.ic_encrypted else Res.drawable.ic_public,
                    ),
                    null, Modifier.size(22.dp), tint = cs.onPrimary,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text the width left after the fixed parts: 24 dp of padding,
            // the 44 dp chip, 14 dp and 8 dp spacers and the 34 dp chevron, 124 dp in all. Long
            // names end in an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    name ?: stringResource(Res.string.home_select_config), color = cs.onSurface,
                    style = MaterialTheme.typography.titleMediumEmphasized, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    // Without a detail, the hint depends on whether a configuration
                    // is selected and whether the vault is locked.
                    detail ?: stringResource(
                        when {
                            // The name check comes first, so with no name and locked true the text
                            // is still home_no_config_body. A non-null detail skips this whole
                            // choice.
                            name == null -> Res.string.home_no_config_body
                            locked -> Res.string.home_tap_to_change_vault
                            else -> Res.string.home_tap_to_change
                        },
                    ), color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.width(8.dp))
            // onSurface at 6% alpha gives a faint circle that follows the theme in both light and
            // dark schemes.
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(cs.onSurface.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(Res.drawable.ic_chevron_right), null, Modifier.size(20.dp), tint = cs.onSurfaceVariant)
            }
        }
    }
}
