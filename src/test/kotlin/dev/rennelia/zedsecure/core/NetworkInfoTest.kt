/*
 * IP details and the home screen's network info, looked up through the tunnel's locked port from
 * the outside stand-in (IP-info APIs, DoH PTR, RDAP and the whoami DNS probe).
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.net.IpDetailsRepository
import dev.rennelia.zedsecure.data.net.IpUsage
import dev.rennelia.zedsecure.data.net.NetworkInfoRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

class NetworkInfoTest {

    @Test
    fun ipDetailsComeThroughTheTunnel() = runBlocking {
        val d = IpDetailsRepository().fetch()!!
        assertEquals("127.0.0.1", d.ip)
        assertEquals("DE", d.countryCode)
        assertEquals(IpUsage.Hosting, d.usage)
        assertEquals(64500L, d.asn)
        assertEquals("localhost.loopback.example", d.hostname)
        assertEquals("Loopback Networks GmbH", d.registry?.owner)
        assertEquals("127.0.0.0/8", d.registry?.range)
        assertEquals("RIPE NCC", d.registry?.rir)
        assertTrue(d.usedTunnel)
        assertEquals(listOf("ipwho.is", "ipapi.is", "RDAP"), d.sources)
        // The whoami probe went through the tunnel and names the resolver that answered.
        assertEquals("127.0.0.1", d.dnsCheck?.ip)
        assertEquals("Loopback Hosting", d.dnsCheck?.isp)
    }

    @Test
    fun networkInfoComesThroughTheTunnel() = runBlocking {
        val info = NetworkInfoRepository().fetchInfo(fast = false)
        assertEquals("127.0.0.1", info.ipv4)
        assertEquals("Frankfurt am Main", info.city)
        assertEquals("AS64500 Loopback Networks", info.asn)
        assertTrue(info.underVpn)
        assertNotNull(info.pingMs)
    }

    companion object {
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns(tunnel = true)
    }
}
