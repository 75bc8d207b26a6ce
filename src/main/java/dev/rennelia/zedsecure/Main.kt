/*
 * The desktop start: opens one window holding the app shell. The shell shows a bar with the
 * top-level destinations (label and icon from the resources) and, above it, the page of the tab
 * that is selected. A destination whose page has not joined the shell yet shows its title only.
 */
package dev.rennelia.zedsecure

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Opens the main window; closing it ends the program. */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "ZedSecure",
        state = rememberWindowState(size = DpSize(480.dp, 860.dp)),
    ) {
        ZedSecureApp()
    }
}

/** The app shell: the tab bar over [TopDestination] and the page of the selected tab. */
@Composable
fun ZedSecureApp() {
    var current by rememberSaveable { mutableStateOf(TopDestination.Home) }
    MaterialTheme {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    TopDestination.entries.forEach { dest ->
                        NavigationBarItem(
                            selected = dest == current,
                            onClick = { current = dest },
                            icon = { Icon(painterResource(dest.icon), contentDescription = null) },
                            label = { Text(stringResource(dest.labelRes)) },
                        )
                    }
                }
            },
        ) { padding ->
            Page(current, Modifier.fillMaxSize().padding(padding))
        }
    }
}

/** The page of one destination. */
@Composable
private fun Page(destination: TopDestination, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(stringResource(destination.labelRes), style = MaterialTheme.typography.headlineMedium)
    }
}
