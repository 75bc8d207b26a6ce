/*
 * Provides Compose menu and bottom-sheet building blocks that draw either a custom glass style or
 * the Material default, chosen by Glass.active at composition time. Each menu helper checks that
 * flag first: when it is off, it delegates to the Material component and returns early; when it is
 * on, it draws its own version with Glass.colors, GlassType and GlassShapes. GlassSheet wraps
 * ModalBottomSheet in a titled, scrolling column, and callers fill it with GlassSheetGroup and
 * GlassSheetRow content. zedMenuContainer and zedMenuShape let a DropdownMenu call site pick a
 * container color and shape that match the items.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_close
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** A dropdown menu row — glass row, or the platform default. */
@Composable
fun ZedMenuItem(
    text: String,
    icon: DrawableResource?,
    glassIcon: ImageVector?,
    onClick: () -> Unit,
    enabled: Boolean = true,
    destructive: Boolean = false,
    checked: Boolean = false,
) {
    // On the Material path only icon is used for the leading slot, so glassIcon and destructive
    // have no effect there; checked adds a trailing check icon.
    if (!Glass.active) {
        DropdownMenuItem(
            text = { Text(text) },
            onClick = onClick,
            leadingIcon = icon?.let { i -> { Icon(painterResource(i), null) } },
            trailingIcon = if (checked) { { Icon(GlassIcons.check, null) } } else null,
            enabled = enabled,
        )
        // Without this early return the glass row would be composed as well, producing two items
        // for one entry.
        return
    }
    val c = Glass.colors
    // destructive only swaps the tint; the same color is applied to the icon, the text and the
    // check mark.
    val color = if (destructive) c.red else c.label
    // remember keeps one interaction source across recompositions, so a press in progress is not
    // lost when the row recomposes.
    val interaction = remember { MutableInteractionSource() }
    // clickable comes before padding, so the whole padded row is the touch target, not just its
    // contents. The final graphicsLayer fades every child to 35% opacity when disabled, and
    // clickable itself ignores taps then.
    Row(
        Modifier
            .fillMaxWidth()
            .widthIn(min = 236.dp)
            .clickable(
                interactionSource = interaction,
                indication = glassRowIndication(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .heightIn(min = 46.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glassIcon != null) {
            Icon(glassIcon, null, Modifier.size(19.dp), color)
        } else {
            // An empty 19dp spacer stands in for a missing icon, so text in icon-less rows lines
            // up with text in rows that have one.
            Spacer(Modifier.size(19.dp))
        }
        // weight(1f) gives the text all remaining width, which pushes the optional check to the
        // trailing edge. Long labels wrap to two lines and then end in an ellipsis.
        Text(
            text = text,
            color = color,
            style = GlassType.body,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (checked) Icon(GlassIcons.check, null, Modifier.size(16.dp), color)
    }
}

@Composable
fun ZedMenuDivider() {
    // The Material divider is a thin line. The glass version is a 6dp filled band with 4dp above
    // and below, so it takes 14dp of height in all.
    if (!Glass.active) {
        HorizontalDivider()
        return
    }
    Box(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).height(6.dp).background(Glass.colors.fill2),
    )
}

/**
 * Modal bottom-sheet harness — glass sheet with a centered title and close button.
 */
@Composable
fun GlassSheet(
    title: String,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Glass.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.sheet,
        scrimColor = c.dim,
        shape = RoundedCornerShape(topStart = 38.dp, topEnd = 38.dp),
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 8.dp, bottom = 4.dp)
                    .size(width = 36.dp, height = 5.dp)
                    .clip(GlassShapes.capsule)
                    .background(c.label3),
            )
        },
    ) {
        // One scrolling column: the header scrolls away with the rows. The nav-bar
        // inset sits inside the scrolling content so the last row can scroll clear
        // of the navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .appVerticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The header is a fixed 52dp box with two aligned children. The 60dp horizontal
            // padding on the title keeps long titles from running under the close button while the
            // title stays centered in the full width.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 14.dp),
            ) {
                // The close button calls the same onDismiss as onDismissRequest, so a tap here and
                // a scrim tap or swipe reach the caller the same way. Hiding the sheet state is
                // left to that callback.
                GlassCircleButton(
                    GlassIcons.close,
                    stringResource(Res.string.action_close),
                    onDismiss,
                    Modifier.align(Alignment.CenterStart),
                    iconSize = 17.dp,
                )
                Text(
                    title,
                    color = c.label,
                    style = GlassType.headline,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 60.dp),
                )
            }
            // content runs in the Column's scope after the header, so caller rows stack below the
            // title and scroll together with it.
            content()
        }
    }
}

/**
 * A sheet row with a colored icon tile and an optional badge.
 */
@Composable
fun GlassSheetRow(
    title: String,
    color: Color,
    icon: ImageVector,
    onClick: () -> Unit,
    badge: String? = null,
) {
    val c = Glass.colors
    GlassRow(
        title = title,
        leadingSlot = { GlassBadge(color, icon = icon) },
        trailingSlot = badge?.let {
            {
                Text(
                    it,
                    modifier = Modifier
                        .clip(GlassShapes.capsule)
                        .background(c.green)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    style = GlassType.caption.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
        },
        chevron = true,
        onClick = onClick,
    )
}

/** Small section label + glass group for sheet bodies. */
@Composable
fun GlassSheetGroup(title: String?, content: @Composable () -> Unit) {
    // When title is null, only a zero-width spacer is emitted, so the group sits directly under
    // the preceding content with no header gap.
    if (title != null) {
        GlassSectionHeader(title, Modifier.padding(top = 4.dp))
    } else {
        Spacer(Modifier.width(0.dp))
    }
    // The group is drawn with fixed values for every sheet: 14dp outer horizontal padding and
    // dividers inset 58dp from the start.
    GlassGroup(dividerInset = 58.dp, horizontalPadding = 14.dp, content = content)
}

/** Dropdown menu container color — the glass menu color when glass is active, the Material default otherwise. */
@Composable
fun zedMenuContainer(): Color =
    if (Glass.active) Glass.colors.menu else MenuDefaults.containerColor

/** Shape variant of [zedMenuContainer] for a DropdownMenu call site. */
@Composable
fun zedMenuShape(fallback: Shape): Shape =
    if (Glass.active) androidx.compose.foundation.shape.RoundedCornerShape(24.dp) else fallback
