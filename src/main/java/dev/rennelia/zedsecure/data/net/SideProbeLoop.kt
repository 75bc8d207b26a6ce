/*
 * Runs latency pings through a separate link while a bandwidth transfer runs, adding each result
 * to the shared set until cancelled or the engine stops.
 */
package dev.rennelia.zedsecure.data.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Side latency probe under load: pings every ~400 ms while the transfer runs and collects
 * the results into [set].
 */
internal suspend fun CoroutineScope.sideProbeLoop(
    m: Measurement.Bandwidth,
    engine: SpeedTestEngine,
    probe: SpeedLink,
    set: SpeedTestEngine.SetResult,
) {
    delay(20) // let the workers put bytes in the socket first
    val during = if (m.upload) "upload" else "download"
    // Checks both coroutine cancellation and the engine's stop flag on every round.
    while (isActive && !engine.stopped) {
        val ping = engine.latency(probe, during, false)
        // Null pings are dropped, and each add locks the shared list.
        if (ping != null) synchronized(set.side) { set.side.add(ping) }
        delay(400)
    }
}
