/*
 * Suspends while the given engine performs its run.
 */
package dev.rennelia.zedsecure.ui.speedtest

import dev.rennelia.zedsecure.data.net.SpeedTestEngine

// File: ui/speedtest/SpeedTestScreen.kt
suspend fun startSpeedTest(engine: SpeedTestEngine) {
    // Returns only once run() returns or throws.
    engine.run()
}
