/*
 * Real delay: each test starts its own core on a free port with the probe config and times one
 * request through it; several tests run at once (the list's concurrency) and a dead server fails.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.net.PingService
import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RealDelayTest {

    @Test
    fun concurrentRealDelaysAllMeasureAndADeadServerFails() = runBlocking {
        val outside = CoreTestKit.startOutside()
        val uuid = UUID.randomUUID().toString()
        val (server, port) = CoreTestKit.startVmessServer(uuid)
        try {
            LocalProxyAuth.end()
            val url = outside.base + "/generate_204"
            val live = (1..4).map { async(Dispatchers.IO) { PingService.realDelay(CoreTestKit.vmessProfile(port, uuid), url) } }
            val dead = async(Dispatchers.IO) { PingService.realDelay(CoreTestKit.vmessProfile(CoreTestKit.freePort(), uuid), url) }
            assertTrue(live.awaitAll().all { it > 0 })
            assertEquals(-1L, dead.await())
        } finally {
            server.destroy()
            outside.close()
        }
    }
}
