/*
 * Runs the engine, suspending the calling coroutine meanwhile.
 */
package dev.rennelia.zedsecure.ui.speedtest

import dev.rennelia.zedsecure.data.net.SpeedTestEngine

// File: ui/speedtest/SpeedTestScreen.kt
suspend fun restartSpeedTest(engine: SpeedTestEngine) {
    // Nothing is caught here, so failures reach the caller.
    engine.run()
}
