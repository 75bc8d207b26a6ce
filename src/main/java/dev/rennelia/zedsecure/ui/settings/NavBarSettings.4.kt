/*
 * Builds pieces of the nav bar settings screen: an add chip for a destination, a reorder helper
 * for the tab list, and writers that save tabs or bar style. Writers never change settings
 * directly. They pass the update callback a function that copies the current AppSettings, so the
 * callback's owner decides when and to what value the change applies.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.NavBarStyle
import dev.rennelia.zedsecure.domain.model.NavTab
import dev.rennelia.zedsecure.domain.model.NavTabs
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_add
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun AddChip(
    destination: TopDestination,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val labelText = stringResource(destination.labelRes)
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 14.dp, vertical = 10.dp)
                .graphicsLayer {
                    // Dim the chip while adding is not possible.
                    alpha = if (enabled) 1f else 0.38f
                },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have no content description because the label text beside them names the
        // destination.
        Icon(
            painter = painterResource(Res.drawable.ic_add),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(18.dp),
        )
        Icon(
            painter = painterResource(destination.icon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(2.dp))
        Text(labelText, style = MaterialTheme.typography.labelLarge)
    }
}

/** Moves [tab] by [by] slots, clamped to the list bounds. */
private fun List<NavTab>.moved(
    tab: NavTab,
    by: Int,
): List<NavTab> {
    val i = indexOf(tab)
    // Moving by more slots than exist stops at an end: for [A, B, C], moving C by 5 gives j = 2,
    // which equals i, so nothing changes.
    val j = (i + by).coerceIn(0, lastIndex)
    // A tab that is not in the list gives i = -1, and the original list is returned unchanged.
    if (i < 0 || j == i) return this
    // j is an index into the final list, so removing first and then inserting works in both
    // directions: moving A by 1 in [A, B, C] gives [B, A, C].
    return toMutableList().also {
        val t = it.removeAt(i)
        it.add(j, t)
    }
}

/**
 * Tabs are stored in their NavTabs.encode form in navTabs, not as a list.
 */
private fun (((AppSettings) -> AppSettings) -> Unit).saveTabs(tabs: List<NavTab>) =
    invoke { s -> s.copy(navTabs = NavTabs.encode(tabs)) }

// The bento nav keeps its own style inside its prefs.
private fun (((AppSettings) -> AppSettings) -> Unit).saveStyle(
    bento: Boolean,
    style: NavBarStyle,
) = invoke { s ->
    if (bento) s.copy(bento = s.bento.copy(style = style)) else s.copy(navBarStyle = style)
}

private fun removeTab(
    tabs: List<NavTab>,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    tab: NavTab,
) {
    // Only the first matching tab is removed. If the tab is absent, the unchanged list is still
    // saved.
    onUpdate.saveTabs(tabs - tab)
}
