/*
 * Immutable holder for one clickable tool entry, enabled unless stated otherwise.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.ui.graphics.vector.ImageVector

class GlassToolItem(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
