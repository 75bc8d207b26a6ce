/*
 * A tunnel whose server is gone: the core starts and the local port answers, but a lookup through
 * it fails, and the home screens' network info reports that as the connection's fault.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.net.NetworkInfoRepository
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class DeadServerFaultTest {

    @Test
    fun aDeadServerIsTheConnectionsFault() = runBlocking {
        val outside = CoreTestKit.startOutside()
        try {
            // Nothing listens on the server's port.
            VpnManager.connect(CoreTestKit.vmessProfile(CoreTestKit.freePort(), UUID.randomUUID().toString()), AppSettings())
            assertEquals(ConnectionState.Connected, CoreTestKit.awaitState(ConnectionState.Connected).state)
            assertNotNull(NetworkInfoRepository().fetchInfo(fast = true).fault)
        } finally {
            VpnManager.disconnect()
            CoreTestKit.awaitState(ConnectionState.Idle)
            outside.close()
        }
    }
}
