/*
 * Holds one shared composable lambda for the speed test screen's stop button. It lays out a 20dp
 * close icon, an 8dp gap, then the semibold stop label inside the button's row.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_close
import dev.rennelia.zedsecure.shared.resources.speedtest_stop
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Because these are object vals, every caller gets the same lambda instance rather than building a
 * new one.
 */
object ComposableSingletons {
    /**
     * Grouped under the screen's name; refer to it as
     * ComposableSingletons.SpeedTestScreenKt.stopButtonContent.
     */
    object SpeedTestScreenKt {
        // File: ui/speedtest/SpeedTestScreen.kt
        // Content of the stop button: close icon, spacer and label
        val stopButtonContent: @Composable RowScope.() -> Unit = {
            val restart : Painter = painterResource(Res.drawable.ic_close)
            Icon(
                painter = restart,
                contentDescription = null,
                modifier = Modifier.Companion.size(20.dp)
            )
            Spacer(modifier = Modifier.Companion.width(8.dp))
            Text(
                text = stringResource(Res.string.speedtest_stop),
                fontWeight = FontWeight.Companion.SemiBold
            )
        }
    }
}
