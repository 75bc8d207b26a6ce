/*
 * Cleanup for the speed test screen that Compose calls when it disposes the effect. It stops the
 * engine, then cancels the coroutine job held in shared state.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.net.SpeedTestEngine
import kotlinx.coroutines.Job

// File: ui/speedtest/SpeedTestScreen.kt
class SpeedTestScreenOnDispose(
    private val engine: SpeedTestEngine,
    private val jobDelegate: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        engine.cancel()
        val job = jobDelegate.value
        // A null value means no job was stored, so only the engine is stopped.
        if (job != null) {
            job.cancel()
        }
    }
}
