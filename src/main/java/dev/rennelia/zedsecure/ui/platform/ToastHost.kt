/*
 * Shows the platform's toasts as snackbars along the bottom of the window, one after another.
 */
package dev.rennelia.zedsecure.ui.platform

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup

/**
 * Shows each toast of [platform] for a short while, in a popup opened with the toast so that it
 * draws above any sheet or dialog open at the time.
 */
@Composable
fun ToastHost(platform: Platform, modifier: Modifier = Modifier) {
    val host = remember { SnackbarHostState() }
    LaunchedEffect(platform) {
        platform.toasts.collect { host.showSnackbar(it, duration = SnackbarDuration.Short) }
    }
    if (host.currentSnackbarData != null) Popup(alignment = Alignment.BottomCenter) { SnackbarHost(host, modifier) }
}
