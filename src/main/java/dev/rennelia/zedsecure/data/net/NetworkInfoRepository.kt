/*
 * Looks up the current exit address and its place and network from an IP-info API (ipwho.is
 * shape, or ipapi.is shape for a custom URL), through the tunnel's local port while one is up, and
 * times one small request through the same path as the ping. With fast only the address lookup is
 * made. A lookup that fails while connected is reported as the connection's fault.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.core.ConnectionFault
import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.platform.httpGetViaSocks
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetches [NetworkInfo]; [apiUrl] replaces the default IP-info API. */
class NetworkInfoRepository(private val apiUrl: String? = null) {

    /** The current facts; a failed lookup leaves its fields null. */
    suspend fun fetchInfo(fast: Boolean = false): NetworkInfo = coroutineScope {
        val status = VpnManager.status.value
        val port = VpnManager.activeSocksPort
        val lookup = async(Dispatchers.IO) {
            runCatching {
                val body = get(apiUrl ?: Endpoints.get("ipInfo", IpDetailsRepository.IPWHOIS_URL), port)
                IpDetailsParser.ipwho(body) ?: IpDetailsParser.ipapi(body)
            }
        }
        val ping = async(Dispatchers.IO) { if (fast) null else ping(port) }
        val v6 = async(Dispatchers.IO) {
            if (fast) null else runCatching { get(IpDetailsRepository.IPV6_URL, port).trim().takeIf { ':' in it } }.getOrNull()
        }
        val looked = lookup.await()
        val d = looked.getOrNull()
        val ip = d?.ip
        NetworkInfo(
            ip = ip,
            ipv4 = ip?.takeIf { ':' !in it },
            ipv6 = ip?.takeIf { ':' in it } ?: v6.await(),
            countryCode = d?.countryCode,
            country = d?.country,
            city = d?.city,
            isp = d?.isp ?: d?.org,
            asn = d?.asn?.let { n -> listOfNotNull("AS$n", d.org ?: d.isp).joinToString(" ") },
            pingMs = ping.await(),
            underVpn = status.state == ConnectionState.Connected,
            // A lookup that fails through a live tunnel is the connection's health fault.
            fault = status.fault ?: looked.exceptionOrNull()?.takeIf { status.state == ConnectionState.Connected }
                ?.let { ConnectionFault.classify(it.message ?: it.toString()) },
        )
    }

    /** Milliseconds for one small request through [port], null when it fails. */
    private suspend fun ping(port: Int?): Int? = runCatching {
        val mark = TimeSource.Monotonic.markNow()
        get(Endpoints.get("pingUrl", "https://www.gstatic.com/generate_204"), port)
        mark.elapsedNow().inWholeMilliseconds.toInt()
    }.getOrNull()

    private suspend fun get(url: String, port: Int?): String =
        httpGetViaSocks(url, port, "ZedSecure", TIMEOUT_MS, TIMEOUT_MS, true)

    private companion object {
        const val TIMEOUT_MS = 7_000
    }
}
