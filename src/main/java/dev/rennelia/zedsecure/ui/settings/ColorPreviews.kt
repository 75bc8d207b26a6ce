/*
 * Miniature previews for the colour rows of the appearance page: a traffic counter tile, the
 * connect button, the "tap to connect" hint and a server card, each drawn in the colour given.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.app_name
import dev.rennelia.zedsecure.shared.resources.ic_fill_power
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * A miniature traffic counter: the icon and label on a tile tinted with [c], the value bar in
 * [accent].
 */
@Composable
internal fun TrafficTilePreview(icon: DrawableResource, label: String, accent: Color, c: Color = accent) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.copy(alpha = 0.14f)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = accent)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant)
            Box(Modifier.width(54.dp).height(6.dp).clip(CircleShape).background(accent))
        }
    }
}

/** A miniature connect button in [c]. */
@Composable
internal fun ConnectButtonPreview(c: Color) {
    Box(Modifier.size(56.dp).clip(CircleShape).background(c), Alignment.Center) {
        Icon(painterResource(Res.drawable.ic_fill_power), null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.surface)
    }
}

/** A miniature "tap to connect" hint pill in [c]. */
@Composable
internal fun TapHintPreview(c: Color) {
    Box(Modifier.clip(CircleShape).background(c.copy(alpha = 0.16f)).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(stringResource(Res.string.app_name), style = MaterialTheme.typography.labelMedium, color = c)
    }
}

/** A miniature server card, marked [on] as the active one, in [c]. */
@Composable
internal fun ServerCardPreview(c: Color, on: Boolean) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (on) c.copy(alpha = 0.16f) else cs.surfaceContainerHigh)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (on) c else cs.outlineVariant))
        Box(Modifier.weight(1f).height(6.dp).clip(CircleShape).background(cs.onSurface.copy(alpha = if (on) 0.7f else 0.3f)))
    }
}
