/*
 * Builds home-screen pieces: a row of tappable network fact chips, their shared inner layout, and
 * a sideways shake for an error card. Chips only report an InfoFocus through onOpen, so the caller
 * decides what opens. The shake reads an Animatable the caller owns and animates.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.net.NetworkInfo

// Chips of the network facts row; ping and IPv4 chips appear only when known.
@Composable
private fun FlowRowScope.PixelFactsContent(info: NetworkInfo, place: String, onOpen: (InfoFocus) -> Unit) {
    FactChip(onClick = { onOpen(InfoFocus.Place) }) {
        PlaceFact(info, place)
    }
    // A null pingMs drops the chip entirely, so the row holds one to three chips.
    info.pingMs?.let {
        FactChip(onClick = { onOpen(InfoFocus.Ping) }) {
            PingFact(it)
        }
    }
    info.ipv4?.let {
        // The IPv4 chip opens the same place details as the location chip.
        FactChip(onClick = { onOpen(InfoFocus.Place) }) {
            Ipv4Fact(it)
        }
    }
}

@Composable
private fun FactChipContent(content: @Composable () -> Unit) {
    // Every chip gets the same padding and vertically centred children.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text inside content inherits labelLarge unless it sets its own style.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.labelLarge, content = content)
    }
}

/**
 * The animated value is taken as dp and scaled by density into pixels, e.g. 4 at density 2.5
 * shifts the card 10 px.
 */
private fun Modifier.pixelErrorCardShake(shake: Animatable<Float, AnimationVector1D>, density: Density): Modifier =
    graphicsLayer { translationX = shake.value * density.density }
