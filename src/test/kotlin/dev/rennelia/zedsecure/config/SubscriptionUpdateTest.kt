/*
 * A subscription updates from a local HTTP server (base64 body, subscription-userinfo and the info
 * headers), then SubscriptionAutoUpdate tests every server for real through v2ray (looking up the
 * live one's country), removes the dead one and sorts; a second update keeps the surviving server's id.
 * A body whose links hold no server fails.
 */
package dev.rennelia.zedsecure.config

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SubscriptionAutoUpdate
import dev.rennelia.zedsecure.data.net.PingService
import dev.rennelia.zedsecure.domain.model.AppSettings
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SubscriptionUpdateTest {

    @Test
    fun updateThenAutoTestRemoveAndSort(): Unit = runBlocking {
        val dir = V2rayVlessServer.useV2rayAsCore()
        val uuid = "0b6ea0c1-9c64-4b5e-8f7e-2f1d2c3b4a59"
        V2rayVlessServer(uuid).use { server ->
            val dead = V2rayVlessServer.freePort()
            val body = listOf(
                "vless://$uuid@127.0.0.1:$dead?type=ws&path=%2Fws#Dead",
                "vless://$uuid@127.0.0.1:${server.port}?type=ws&path=%2Fws#Alive",
            ).joinToString("\n")
            val headers = mapOf(
                "subscription-userinfo" to "upload=100; download=400; total=10000; expire=1893456000",
                "profile-title" to "base64:" + Base64.getEncoder().encodeToString("My VPN".toByteArray()),
                "support-url" to "https://t.me/support",
                "profile-web-page-url" to "https://example.com/panel",
            )
            LocalHttp(
                mapOf(
                    "/sub" to Triple(200, headers, Base64.getEncoder().encodeToString(body.toByteArray())),
                    "/broken" to Triple(200, emptyMap(), "vless://no-server\nvmess://no-server"),
                    "/generate_204" to Triple(204, emptyMap(), ""),
                    "/geo/127.0.0.1" to Triple(200, emptyMap(), """{"ip":"127.0.0.1","country_code":"DE"}"""),
                ),
            ).use { web ->
                System.setProperty("zedsecure.geoLookup", web.url("/geo/{ip}"))
                val repository = ConfigRepository(dir)
                val sub = repository.addSubscription("Mine", web.url("/sub"))
                val settings = AppSettings(
                    autoTestAfterUpdate = true, autoRemoveInvalidAfterTest = true, autoSortAfterTest = true,
                    realPingConcurrency = 2, delayTestUrl = web.url("/generate_204"), detectServerLocation = true,
                )
                assertEquals(1, withTimeout(60_000) { SubscriptionAutoUpdate.runDue(repository, settings) })

                val s = repository.subscriptions.value.single()
                assertEquals(listOf(500L, 10000L, 1893456000000L), listOf(s.used, s.total, s.expireAt))
                assertEquals(listOf("My VPN", "https://t.me/support", "https://example.com/panel"), listOf(s.title, s.supportUrl, s.webPageUrl))
                assertEquals(2, s.serverCount)
                val left = repository.profiles.value
                assertEquals(listOf("Alive"), left.map { it.name })
                assertTrue((left.single().lastPingMs ?: 0) > 0)
                assertEquals("DE", left.single().countryCode)
                assertTrue(PingService.tcpPing("127.0.0.1", server.port) > 0)
                assertEquals(-1L, PingService.tcpPing("127.0.0.1", dead))

                // Not due again within the interval; a forced update keeps the server's id.
                assertEquals(0, SubscriptionAutoUpdate.runDue(repository, settings))
                assertEquals(2, repository.updateSubscription(sub.id).getOrThrow())
                assertTrue(left.single().id in repository.profiles.value.map { it.id })
                assertEquals(2, ConfigRepository(dir).profiles.value.size)

                // Links of which none is a server fail the update instead of emptying it.
                val broken = repository.addSubscription("Broken", web.url("/broken"))
                assertTrue(repository.updateSubscription(broken.id).isFailure)
            }
        }
    }
}
