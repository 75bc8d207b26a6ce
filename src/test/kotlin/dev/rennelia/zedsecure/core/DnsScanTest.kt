/*
 * A resolver scan through DnsScanHub over a ProcessScanBackend session running the stand-in
 * scanner: the loopback resolver (the outside stand-in's DNS) is found, the other target skipped,
 * and the finished scan clears its checkpoint.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.scan.DnsScanHub
import dev.rennelia.zedsecure.scan.ProcessScanBackend
import dev.rennelia.zedsecure.scan.ScanCheckpoint
import dev.rennelia.zedsecure.scan.ScanRequest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

/**
 * Each test run drives the shared DnsScanHub, whose state flow it reads after the scan; the
 * outside services come from the class rule below.
 */
class DnsScanTest {

    @Test
    fun theStandInScannerFindsTheLoopbackResolver() {
        // The scan runs as a python3 process on the zedscan.py script from the test kit's stubs
        // folder.
        val backend = ProcessScanBackend(listOf("python3", File(CoreTestKit.stubs, "zedscan.py").path))
        val request = ScanRequest(targets = listOf("192.0.2.1", "127.0.0.1"), type = "A", domain = "example.com", port = standIns.outside.dns, timeoutMs = 1000)
        // Every checkpoint the hub hands out is kept, so the last one can be checked after the
        // run.
        val saved = mutableListOf<ScanCheckpoint?>()
        DnsScanHub.start(backend, request, onCheckpoint = { saved.add(it) })
        val deadline = System.currentTimeMillis() + 20_000
        // The scan is polled every 50 ms for up to 20 s; if it is still running at the deadline,
        // the assertion below fails instead of the test hanging.
        while (DnsScanHub.state.value.running && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val s = DnsScanHub.state.value
        assertEquals(false, s.running)
        assertEquals("finished", s.reason)
        // single() fails on zero or several results, so the skipped target must not appear here.
        val found = s.results.single()
        assertEquals("127.0.0.1", found.ip)
        assertEquals(standIns.outside.dns, found.port)
        assertTrue(found.alive && found.score >= 50)
        assertEquals(1L, s.progress?.skipped)
        // A fraction of 1 means both targets were processed, the found one and the skipped one.
        assertEquals(1f, s.progress?.fraction)
        // The last checkpoint is null once the scan has finished.
        assertNull(saved.last())
    }

    companion object {
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns()
    }
}
