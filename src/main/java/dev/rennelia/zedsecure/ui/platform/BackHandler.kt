/*
 * A back action for pages that sit over others: on the desktop the Escape key (and the mouse's back
 * button) goes back. Handlers register with the window's BackDispatcher; the innermost enabled one
 * runs.
 */
package dev.rennelia.zedsecure.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** Holds the back handlers of one window; the last enabled one registered wins. */
class BackDispatcher {
    private val handlers = mutableStateListOf<Entry>()

    internal class Entry(var enabled: Boolean, var onBack: () -> Unit)

    internal fun add(entry: Entry) {
        handlers.add(entry)
    }

    internal fun remove(entry: Entry) {
        handlers.remove(entry)
    }

    /** Runs the innermost enabled handler; false when none takes the back. */
    fun back(): Boolean {
        val entry = handlers.lastOrNull { it.enabled } ?: return false
        entry.onBack()
        return true
    }
}

/** The window's back dispatcher; main provides one and sends Escape to it. */
val LocalBackDispatcher = staticCompositionLocalOf { BackDispatcher() }

/** Calls [onBack] when the user goes back while this is composed and [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val dispatcher = LocalBackDispatcher.current
    val current = rememberUpdatedState(onBack)
    val entry = remember { BackDispatcher.Entry(enabled) { current.value() } }
    SideEffect { entry.enabled = enabled }
    DisposableEffect(dispatcher, entry) {
        dispatcher.add(entry)
        onDispose { dispatcher.remove(entry) }
    }
}
