/*
 * A short speed test through the tunnel's locked port against the outside stand-in, paced like an
 * 8 Mbps link so transfers are long enough for loaded latency: it ends Done with grades; a run
 * cancelled mid-transfer ends Stopped, not Error.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.net.SpeedTestEngine
import dev.rennelia.zedsecure.data.net.SpeedTestPhase
import dev.rennelia.zedsecure.domain.config.LocalProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

class SpeedTestTest {

    @Test
    fun aShortRunThroughTheTunnelEndsDoneWithGrades() = runBlocking {
        val engine = SpeedTestEngine(LocalProxy.SOCKS_PORT, dataLimitBytes = 3_000_000)
        withTimeout(60_000) { engine.run() }
        val s = engine.state.value
        assertEquals(s.error, SpeedTestPhase.Done, s.phase)
        assertEquals("127.0.0.1", s.meta?.clientIp)
        assertNotNull(s.pingMs)
        // Paced at 8 Mbps: the measured rate lands near it.
        assertTrue("${s.downloadMbps}", s.downloadMbps!! in 1.0..12.0)
        assertTrue(s.dataUsedBytes in 1_000_000..3_500_000)
        assertNotNull(s.downLoadedPingMs)
        val scores = s.scores!!
        assertNotNull(scores.streaming)
        assertNotNull(scores.gaming)
        assertNotNull(scores.rtc)
    }

    @Test
    fun cancelEndsTheRunStoppedNotInError() = runBlocking {
        val engine = SpeedTestEngine(LocalProxy.SOCKS_PORT)
        val run = launch(Dispatchers.IO) { engine.run() }
        // Stop while a transfer is on the wire: the byte callback aborts it.
        withTimeout(30_000) { engine.state.first { it.phase == SpeedTestPhase.Download } }
        engine.cancel()
        withTimeout(30_000) { run.join() }
        assertEquals(SpeedTestPhase.Stopped, engine.state.value.phase)
        assertNull(engine.state.value.error)
    }

    companion object {
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns("--throttle-kbps", "8000", tunnel = true)
    }
}
