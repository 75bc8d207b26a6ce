/*
 * WARP registration through the tunnel's locked port against the outside stand-in's registration
 * API (POST, then PATCH with the bearer token) yields a MASQUE server config.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.net.WarpMasque
import dev.rennelia.zedsecure.domain.config.LocalProxy
import dev.rennelia.zedsecure.domain.config.Protocol
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

class WarpTest {

    @Test
    fun registrationThroughTheTunnelYieldsAMasqueServer() = runBlocking {
        val s = WarpMasque.register(LocalProxy.SOCKS_PORT)
        assertEquals(Protocol.MASQUE, s.protocol)
        assertEquals("127.0.0.1", s.address)
        assertEquals(443, s.port)
        // The peer key is the stand-in's fresh P-256 key (SPKI DER, base64), the private key ours.
        assertTrue(s.peerPublicKey.startsWith("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE"))
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(s.secretKey)))
        assertEquals("EC", key.algorithm)
        assertEquals(listOf("172.16.0.2/32", "fd01:5ca1:ab1e::2/128"), s.localAddresses)
    }

    companion object {
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns(tunnel = true)
    }
}
