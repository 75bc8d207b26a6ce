/*
 * Lets a tap on the connect bar run whatever tap action is current, wired in as the bar's
 * pointer-input handler.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Detects a single tap and forwards it to the current tap handler held in [tap].
 */
internal class BentoConnectBarTapHandler(
    private val tap: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reading tap.value inside onTap means each tap runs the latest lambda, even after
        // recomposition replaces it.
        detectTapGestures(onTap = { tap.value() })
    }
}
