/*
 * Suspends the caller until the engine's run finishes.
 */
package dev.rennelia.zedsecure.ui.speedtest

import dev.rennelia.zedsecure.data.net.SpeedTestEngine

// File: ui/speedtest/SpeedTestScreen.kt
suspend fun startBentoSpeedTest(engine: SpeedTestEngine) {
    // Exceptions and cancellation from run() pass straight to the caller.
    engine.run()
}
