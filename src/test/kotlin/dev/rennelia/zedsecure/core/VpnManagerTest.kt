/*
 * Connect / disconnect through VpnManager: a vmess server profile runs on Debian's v2ray (Xray
 * JSON), a link pinned to sing-box runs on the sing-box stand-in (sing-box JSON); the local port is
 * locked (a client without the password is refused) and a page comes through it. A server the core
 * refuses, a port another program holds and a core that dies end in Error with a classified fault;
 * a reconnect to a server that cannot run here leaves no tunnel behind.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.domain.config.LocalProxy
import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.platform.rawHttpViaSocks
import dev.rennelia.zedsecure.platform.socks5Handshake
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The tests share one outside server, one vmess server and one uuid, all set up in up();
 * VpnManager's state is shared between tests, so idle() returns it to Idle after each.
 */
class VpnManagerTest {

    @Test
    fun connectsFetchesThroughTheLockedPortAndDisconnects() {
        // The profile uses the same uuid as the vmess server, so the server accepts it.
        VpnManager.connect(CoreTestKit.vmessProfile(server.second, uuid), AppSettings())
        val up = CoreTestKit.awaitState(ConnectionState.Connected)
        // The status error is the assertion message, so a failed connect shows its reason.
        assertEquals(up.error, ConnectionState.Connected, up.state)
        assertEquals("Loopback vmess", up.serverName)
        // activeSocksPort is set while connected and is expected to be null again after the
        // disconnect.
        assertEquals(LocalProxy.SOCKS_PORT, VpnManager.activeSocksPort)

        assertTrue(fetchPage().contains("stub page"))
        // The page's bytes show in the traffic counters.
        val deadline = System.currentTimeMillis() + 3_000
        // Polls for up to 3 s until download bytes show.
        while (VpnManager.traffic.value.downBytes == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Both directions must have counted bytes: the request went up and the page came down.
        assertTrue(VpnManager.traffic.value.downBytes > 0 && VpnManager.traffic.value.upBytes > 0)
        // Without the password the port refuses.
        val refused = runCatching {
            // A null password in the SOCKS5 handshake must end in an IOException.
            Socket("127.0.0.1", LocalProxy.SOCKS_PORT).use { socks5Handshake(it, "127.0.0.1", outside.http, null) }
        }.exceptionOrNull()
        assertTrue(refused is IOException)

        VpnManager.disconnect()
        assertEquals(ConnectionState.Idle, CoreTestKit.awaitState(ConnectionState.Idle).state)
        assertNull(VpnManager.activeSocksPort)
        assertNull(LocalProxyAuth.current)
    }

    @Test
    fun aServerPinnedToSingBoxRunsOnTheSingBoxCore() {
        // The core=singbox query parameter pins this link to the sing-box core.
        val link = "trojan://secret@127.0.0.1:${server.second}?security=tls&sni=example.com&core=singbox#Pinned"
        VpnManager.connect(VpnProfile(id = "pinned", name = "Pinned", link = link, address = "127.0.0.1", port = server.second), AppSettings())
        val up = CoreTestKit.awaitState(ConnectionState.Connected)
        assertEquals(up.error, ConnectionState.Connected, up.state)
        assertTrue(fetchPage().contains("stub page"))
    }

    @Test
    fun aServerTheCoreRefusesEndsInErrorWithAFault() {
        // v2ray has no xhttp transport, so it refuses the config Xray would run.
        val link = "vless://$uuid@127.0.0.1:${server.second}?type=xhttp&path=%2Fx&security=none#XHTTP"
        // The profile repeats the link's host and port as address and port.
        VpnManager.connect(VpnProfile(id = "xhttp", name = "XHTTP", link = link, address = "127.0.0.1", port = server.second), AppSettings())
        val s = CoreTestKit.awaitState(ConnectionState.Error)
        assertEquals(ConnectionState.Error, s.state)
        // The error text is the assertion message; the classified cause must be BadConfig.
        assertEquals(s.error, ConnectionFault.Cause.BadConfig, s.fault?.cause)
        assertNull(VpnManager.activeSocksPort)
    }

    @Test
    fun aReconnectToAServerThatCannotRunHereStopsTheOldTunnel() {
        VpnManager.connect(CoreTestKit.vmessProfile(server.second, uuid), AppSettings())
        assertEquals(ConnectionState.Connected, CoreTestKit.awaitState(ConnectionState.Connected).state)
        // Connecting again while a tunnel is up, with a link that has no address and port 0, must
        // fail and stop the first tunnel.
        VpnManager.connect(VpnProfile(id = "broken", name = "Broken", link = "vless://broken", address = "", port = 0), AppSettings())
        assertEquals(ConnectionState.Error, CoreTestKit.awaitState(ConnectionState.Error).state)
        assertNull(LocalProxyAuth.current)
        // Nothing may listen on the SOCKS port any more, so even a plain connect fails.
        assertTrue(runCatching { Socket("127.0.0.1", LocalProxy.SOCKS_PORT).close() }.isFailure)
    }

    @Test
    fun aCoreThatDiesWhileConnectedEndsInError() {
        VpnManager.connect(CoreTestKit.vmessProfile(server.second, uuid), AppSettings())
        assertEquals(ConnectionState.Connected, CoreTestKit.awaitState(ConnectionState.Connected).state)
        // Finds the running core among this JVM's child processes by an argument ending in
        // xray.json; get() throws if no such process exists.
        val core = ProcessHandle.current().children()
            .filter { p -> p.info().arguments().orElse(emptyArray()).any { it.endsWith("xray.json") } }
            .findFirst().get()
        // Kills the core without a clean shutdown, so its exit is not one that VpnManager asked
        // for.
        core.destroyForcibly()
        val s = CoreTestKit.awaitState(ConnectionState.Error)
        assertEquals(ConnectionState.Error, s.state)
        // The error text must say that the core stopped.
        assertTrue(s.error!!.contains("core stopped"))
        assertNull(VpnManager.activeSocksPort)
        assertNull(LocalProxyAuth.current)
    }

    @Test
    fun aPortHeldByAnotherProgramEndsInErrorWithoutStartingTheCore() {
        // Holds the SOCKS port on loopback before connecting; use() frees it after the assertions,
        // so idle() runs with the port free.
        ServerSocket(LocalProxy.SOCKS_PORT, 1, InetAddress.getLoopbackAddress()).use {
            VpnManager.connect(CoreTestKit.vmessProfile(server.second, uuid), AppSettings())
            val s = CoreTestKit.awaitState(ConnectionState.Error)
            assertEquals(ConnectionFault.Cause.PortInUse, s.fault?.cause)
            assertNull(LocalProxyAuth.current)
        }
    }

    @After
    fun idle() {
        // Disconnects after every test and waits for Idle, so the next test starts from a clean
        // state.
        VpnManager.disconnect()
        CoreTestKit.awaitState(ConnectionState.Idle)
    }

    private fun fetchPage(): String {
        // Fetches the outside root page through the SOCKS port with no extra headers, no body and
        // two 5-second timeouts.
        val page = rawHttpViaSocks("GET", "${outside.base}/", emptyMap(), null, LocalProxy.SOCKS_PORT, 5_000, 5_000)
        // A non-200 status fails the test before the body is used.
        assertEquals(200, page.status)
        return page.body
    }

    companion object {
        /**
         * One uuid for the whole class, shared by the vmess server and every profile that connects
         * to it.
         */
        private val uuid = UUID.randomUUID().toString()
        private lateinit var outside: CoreTestKit.Outside
        /**
         * The vmess server process paired with the port it listens on.
         */
        private lateinit var server: Pair<Process, Int>

        @BeforeClass @JvmStatic
        fun up() {
            outside = CoreTestKit.startOutside()
            // The outside server and the vmess server are started once, before any test runs.
            server = CoreTestKit.startVmessServer(uuid)
        }

        @AfterClass @JvmStatic
        fun down() {
            // Stops the vmess server process, then closes the outside server.
            server.first.destroy()
            outside.close()
        }
    }
}
