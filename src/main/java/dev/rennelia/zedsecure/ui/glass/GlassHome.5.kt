/*
 * Renders the connection summary card: a header with status text and a Test button, then rows for
 * IP address, optional location, ping and an optional local proxy address. A test counts as
 * running only while live and while any of the loading, ping or place flags in the network info is
 * set, and that one value drives the status text, the button label, the enabled state and the icon
 * spin. Two remembered timestamps work together: one effect stamps when a measurement finishes and
 * another ticks the clock every 30 seconds, so the "updated" label ages while idle.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.glass_connection
import dev.rennelia.zedsecure.shared.resources.glass_ip_address
import dev.rennelia.zedsecure.shared.resources.glass_local_proxy
import dev.rennelia.zedsecure.shared.resources.glass_measuring
import dev.rennelia.zedsecure.shared.resources.glass_not_connected_card
import dev.rennelia.zedsecure.shared.resources.glass_test
import dev.rennelia.zedsecure.shared.resources.glass_testing
import dev.rennelia.zedsecure.shared.resources.glass_updated_min
import dev.rennelia.zedsecure.shared.resources.glass_updated_now
import dev.rennelia.zedsecure.shared.resources.info_location
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/** Card with the connection status, a Test button and the IP address, location, ping and
 *  local proxy rows. The Test button is enabled only while connected and not already testing. */
@Composable
private fun ConnectionCard(
    live: Boolean,
    info: NetworkInfo,
    showLocation: Boolean,
    localProxyAddress: String?,
    animate: Boolean,
    onTest: () -> Unit,
) {
    val c = Glass.colors
    // Loading flags count only while live, so leftover flags from a disconnected state never show
    // as measuring or disable the button.
    val testing = live && (info.loading || info.pingLoading || info.placeLoading)

    // Remember when the last measurement completed
    // so we can show "updated X min ago" while idle.
    val lastDone = remember { mutableLongStateOf(0L) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Stamp the moment a measurement finishes.
    LaunchedEffect(testing, info.ipv4, info.pingMs) {
        if (!testing && live && (info.ipv4 != null || info.pingMs != null))
            lastDone.longValue = System.currentTimeMillis()
    }
    // Tick every 30s so the "X min ago" label refreshes.
    LaunchedEffect(live) {
        // Clearing the stamp on disconnect means that after reconnecting the label stays empty
        // until a fresh measurement completes, instead of showing the age of the old one.
        if (!live) lastDone.longValue = 0L
        // Inside this effect live is fixed, so the loop never ends by itself; it stops when a
        // change of live cancels the coroutine.
        while (live) { now.longValue = System.currentTimeMillis(); delay(30_000) }
    }
    // Branch order matters: measuring wins over everything, then not connected, and an unset stamp
    // yields an empty string, which hides the status line below.
    val statusLine = when {
        testing -> stringResource(Res.string.glass_measuring)
        !live -> stringResource(Res.string.glass_not_connected_card)
        lastDone.longValue == 0L -> ""
        now.longValue - lastDone.longValue < 60_000 -> stringResource(Res.string.glass_updated_now)
        else -> stringResource(Res.string.glass_updated_min, ((now.longValue - lastDone.longValue) / 60_000).toInt())
    }

    // Rotating refresh icon while testing with animations on.
    val spin = if (testing && animate) {
        // One full turn from 0 to 360 degrees every 900 ms with linear easing, repeated without
        // reversing, so the icon spins steadily; when spin is null the icon is left unrotated.
        rememberInfiniteTransition(label = "glass-test").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "glass-test-spin",
        )
    } else null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .glassModule(c, GlassShapes.cell)
            .padding(top = 10.dp, bottom = 6.dp),
    ) {
        // Header: shield + "CONNECTION" label on the left, capsule TEST button on the right.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .padding(start = 16.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(GlassIcons.shield, null, Modifier.size(13.dp), tint = c.label2)
                    Text(
                        stringResource(Res.string.glass_connection).uppercase(),
                        color = c.label2,
                        maxLines = 1,
                        style = GlassType.footnote().copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.2.sp,
                        ),
                    )
                }
                if (statusLine.isNotEmpty()) {
                    Text(
                        statusLine, color = c.label2, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = GlassType.caption(),
                    )
                }
            }
            GlassCapsuleButton(
                title = stringResource(if (testing) Res.string.glass_testing else Res.string.glass_test),
                onClick = onTest,
                icon = GlassIcons.refresh,
                iconModifier = if (spin != null) Modifier.graphicsLayer { rotationZ = spin.value } else Modifier,
                enabled = live && !testing,
            )
        }

        CardLine(
            stringResource(Res.string.glass_ip_address),
            if (live) (info.ipv4 ?: info.ipv6)?.ltrIsolate() else null,
            loading = testing && (info.ipv4 ?: info.ipv6) == null || live && info.loading,
            animate = animate,
            divider = true,
        )
        if (showLocation) {
            // Blank parts are dropped before joining: city "Berlin" with a blank country gives
            // "Berlin", and two missing parts give "", which the takeIf below turns into null.
            val place = listOfNotNull(info.city?.takeIf { it.isNotBlank() }, info.country?.takeIf { it.isNotBlank() })
                .joinToString(", ")
            CardLine(
                stringResource(Res.string.info_location),
                place.takeIf { live && it.isNotBlank() },
                loading = live && (info.placeLoading || info.loading),
                animate = animate,
                divider = true,
                flag = if (live) info.countryCode else null,
            )
        }
        // The fault flag and ping loading are passed only while live; the last argument tells
        // PingLine whether a local proxy row follows it.
        PingLine(
            live,
            info.pingMs,
            live && info.fault != null,
            live && info.pingLoading,
            animate,
            localProxyAddress != null,
        )
        // The proxy row is the last one, so it is drawn without a divider, and it shows no loading
        // state because the address is known up front.
        if (localProxyAddress != null) {
            // Show the local proxy address that apps on this device can use.
            CardLine(
                label = stringResource(Res.string.glass_local_proxy),
                value = localProxyAddress.ltrIsolate(),
                loading = false,
                animate = animate,
                divider = false,
            )
        }
    }
}
