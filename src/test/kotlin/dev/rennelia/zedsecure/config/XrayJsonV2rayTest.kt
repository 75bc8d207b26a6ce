/*
 * The Xray JSON built for a vless/ws server runs on Debian's v2ray as the client core and carries
 * a request through a second v2ray acting as the server to a local HTTP page; the local SOCKS
 * port is locked by LocalProxyAuth.secureXray and refuses clients without the credentials.
 */
package dev.rennelia.zedsecure.config

import dev.rennelia.zedsecure.core.CoreRunner
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.domain.config.ConfigParser
import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import dev.rennelia.zedsecure.domain.config.XrayJsonBuilder
import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.domain.model.RoutingMode
import dev.rennelia.zedsecure.platform.rawHttpViaSocks
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

class XrayJsonV2rayTest {

    @Test
    fun vlessWsConfigCarriesTrafficThroughV2ray() {
        V2rayVlessServer.useV2rayAsCore()
        val uuid = "27848739-7e62-4138-9fd3-098a63964b6b"
        LocalHttp(mapOf("/hello" to Triple(200, emptyMap(), "hello through the tunnel"))).use { web ->
            V2rayVlessServer(uuid).use { server ->
                val s = ConfigParser.parse("vless://$uuid@127.0.0.1:${server.port}?encryption=none&type=ws&path=%2Fws&host=example.com#t")!!
                val port = V2rayVlessServer.freePort()
                // Bypass LAN wants geoip:private: with no geo files the rule is left out, so v2ray starts.
                val json = XrayJsonBuilder.build(s, AppSettings(routingMode = RoutingMode.BypassLan, blockAds = true), null, port)
                val creds = LocalProxyAuth.begin()
                val process = CoreRunner.start(VpnManager.Core.Xray, LocalProxyAuth.secureXray(json, creds))
                try {
                    val deadline = System.currentTimeMillis() + 10_000
                    while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                        check(process.isAlive && System.currentTimeMillis() < deadline) { process.inputStream.bufferedReader().readText() }
                        Thread.sleep(50)
                    }
                    val r = rawHttpViaSocks("GET", web.url("/hello"), emptyMap(), null, port, 5_000, 5_000)
                    assertEquals(200 to "hello through the tunnel", r.status to r.body)
                    LocalProxyAuth.end()
                    assertFails { rawHttpViaSocks("GET", web.url("/hello"), emptyMap(), null, port, 5_000, 5_000) }
                } finally {
                    process.destroy()
                    process.waitFor()
                }
            }
        }
    }
}
