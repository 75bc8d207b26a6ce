/*
 * Shared helpers for the connect button: they pick a tap-hint string from the connection state,
 * draw the power icon at a given size and tint, and return a rotation angle that loops from 0 to
 * 360 degrees while active. The busy extension feeds the hint, so Connecting and Reconnecting
 * share the cancel text.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_tap_cancel
import dev.rennelia.zedsecure.shared.resources.bento_tap_connect
import dev.rennelia.zedsecure.shared.resources.bento_tap_disconnect
import dev.rennelia.zedsecure.shared.resources.ic_fill_power

/** VPN is actively dialling. */
private val ConnectionState.busy: Boolean
    get() = this == ConnectionState.Connecting || this == ConnectionState.Reconnecting

private const val HOLD_MS = 650 // press-and-hold duration in ms

@Composable
private fun tapHint(state: ConnectionState): String = stringResource(
    when {
        // Busy is checked before Connected, so both dialling states offer cancel, and any state
        // that is neither busy nor Connected falls through to the connect hint.
        state.busy -> Res.string.bento_tap_cancel
        state == ConnectionState.Connected -> Res.string.bento_tap_disconnect
        else -> Res.string.bento_tap_connect
    },
)

// ── Shared: power glyph ───────────────────────────────────────────────────────

@Composable
private fun PowerGlyph(tint: Color, size: Dp) {
    // A null contentDescription means accessibility services skip the icon.
    Icon(
        painter = painterResource(Res.drawable.ic_fill_power),
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = tint,
    )
}

// ── Shared: spinning angle (active only) ──────────────────────────────────────

@Composable
private fun spinning(active: Boolean, millis: Int): Float {
    // Returning early means no infinite transition exists while inactive. Reactivating creates a
    // new one, which starts again from 0.
    if (!active) return 0f
    // With millis = 1000 and linear easing, the angle is 180f at 500 ms, then jumps back to 0
    // after 360.
    val t = rememberInfiniteTransition(label = "connect-spin")
    val rot by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(millis, easing = LinearEasing), RepeatMode.Restart),
        label = "connect-spin-turn",
    )
    return rot
}
