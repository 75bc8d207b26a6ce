/*
 * Gathers a snapshot of the current exit IP from several HTTP lookups and one DNS probe, and folds
 * them into a single IpDetails. fetch starts the IPv4 lookups, the IPv6 lookup and the DNS probe
 * together, merges the two IPv4 results, and then starts the reverse and RDAP lookups from the
 * merged IP. Every HTTP request goes through the injected get function. VpnManager is read once at
 * the start to choose the SOCKS port and whether to probe.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.platform.dnsOverTcp
import dev.rennelia.zedsecure.platform.httpGetViaSocks
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches the details of the current exit IP:
 *
 *  - ipwho.is — geography, ISP and organisation of the exit IP.
 *  - ipapi.is — a second lookup of the exit IP, merged with the ipwho.is one.
 *  - api64.ipify.org — our public IPv6, if any.
 *  - dns.google — the PTR (reverse DNS) of the exit IP.
 *  - rdap.org — the RDAP registry record of the exit IP.
 *  - whoami.akamai.net — an A query sent to 1.1.1.1 over TCP; the answer is
 *    the address of the resolver that handled it. Only run while tunnelled.
 *
 * The HTTPS lookups and the DNS probe run concurrently. The reverse and RDAP
 * lookups wait for the merged result, because they need the exit IP.
 * A failed lookup yields null for its part instead of failing the whole fetch.
 * When no merged result is available, only the IPv6 address and the DNS check
 * are reported.
 */
class IpDetailsRepository(
    private val get: suspend (String) -> String = { detailsGet(it) }
) {

    // Child coroutines share this scope, so fetch returns only after every started lookup has
    // finished, including on the early partial return.
    suspend fun fetch(): IpDetails? = coroutineScope {
        // Probe DNS only when a SOCKS port is active or the VPN reports Connected.
        val port = VpnManager.activeSocksPort
        // A non-null port alone sets usedTunnel even when the status is not Connected. When the
        // status is Connected but there is no port, dnsCheck receives a null port.
        val usedTunnel = port != null || VpnManager.status.value.state == ConnectionState.Connected

        // runCatching catches both a failed request and a failed parse, so either one becomes null
        // instead of cancelling the sibling lookups.
        val whois = async(Dispatchers.IO) { runCatching { IpDetailsParser.ipwho(get(IPWHOIS_URL)) }.getOrNull() }
        val ipApi = async(Dispatchers.IO) { runCatching { IpDetailsParser.ipapi(get(IPAPI_IS_URL)) }.getOrNull() }
        // Only a reply containing ':' counts as an IPv6 address.
        val v6 = async(Dispatchers.IO) {
            runCatching { get(IPV6_URL).trim().takeIf { it.contains(':') } }.getOrNull()
        }
        // Null when not tunnelled or when the probe fails.
        val dns = async(Dispatchers.IO) { if (usedTunnel) dnsCheck(port) else null }

        // Merge the ipwho.is and ipapi.is results.
        val details = IpDetailsParser.merge(whois.await(), ipApi.await()) ?: run {
            // Without merged details, report only the IPv6 address and the DNS check.
            return@coroutineScope IpDetails(
                ipv6 = v6.await(),
                dnsCheck = dns.await(),
                usedTunnel = usedTunnel,
                partial = true,
                fetchedAt = currentTimeMillis()
            )
        }
        // The merged result can still lack an IP. Then hostname and registry are both null, and no
        // PTR or RDAP request is made.
        val ip = details.ip

        // Both lookups need the exit IP.
        val hostname = async(Dispatchers.IO) { ip?.let { reverse(it) } }
        val registry = async(Dispatchers.IO) { ip?.let { this@IpDetailsRepository.registry(it) } }
        // Both lookups were already started, so awaiting registry first does not delay the reverse
        // lookup. rdap is needed twice below.
        val rdap = registry.await()

        // Each field of the merged result that is not set here is kept as merge returned it.
        details.copy(
            // Drop the IPv6 address when it is the same as the exit IP.
            ipv6 = v6.await()?.takeIf { it != ip },
            hostname = hostname.await(),
            // The RDAP record keeps the merged result's RIR when it has none.
            registry = rdap?.let { it.copy(rir = it.rir ?: details.registry?.rir) }
                ?: details.registry,
            dnsCheck = dns.await(),
            // RDAP is listed as a source only when its lookup succeeded.
            sources = (details.sources + listOfNotNull(RDAP_SOURCE.takeIf { rdap != null })).distinct(),
            usedTunnel = usedTunnel,
            fetchedAt = currentTimeMillis()
        )
    }

    // No request is made when DnsWire.reverseName gives null for the IP.
    private suspend fun reverse(ip: String): String? =
        DnsWire.reverseName(ip)?.let { name ->
            runCatching { IpDetailsParser.ptr(get(PTR_URL + name + "&type=PTR")) }.getOrNull()
        }

    private suspend fun registry(ip: String): IpRegistry? =
        runCatching { IpDetailsParser.rdap(get(RDAP_URL + ip)) }.getOrNull()

    // The probe is sent over TCP to port 53 through the SOCKS port, when there is one. The
    // answer's A record is the address of the resolver that actually served the query.
    private suspend fun dnsCheck(port: Int?): DnsCheck? {
        // Gives an id from 1 to 65534. The same id is passed to DnsWire.answers, so the answer is
        // read against the query that was sent.
        val id = Random.nextInt(1, 65535)
        val reply = runCatching {
            dnsOverTcp(DNS_PROBE_SERVER, DNS_PROBE_PORT, DnsWire.query(id, WHOAMI_HOST, 1), port, DNS_TIMEOUT_MS)
        }.getOrNull() ?: return null
        // First A record (type 1) of the reply.
        val resolver = DnsWire.answers(reply, id)
            .firstOrNull { it.type == 1 }?.data ?: return null

        // A fake-DNS address means the query was answered inside the tunnel.
        if (DnsWire.isFakeDnsAddress(resolver)) {
            // An intercepted result carries no ISP or country, and no ipwho.is lookup is made for
            // it.
            return DnsCheck(ip = resolver, intercepted = true)
        }

        // Look up who operates the resolver that answered.
        val whoami = runCatching { IpDetailsParser.ipwho(get(IPWHOIS_URL + resolver)) }.getOrNull()
        // When the ipwho.is lookup of the resolver fails, only its address is reported. isp falls
        // back to org when isp is missing.
        return DnsCheck(
            ip = resolver,
            isp = whoami?.isp ?: whoami?.org,
            country = whoami?.country,
            countryCode = whoami?.countryCode
        )
    }

    companion object {
        val IPWHOIS_URL: String get() = Endpoints.get("ipwho", "https://ipwho.is/")
        val IPAPI_IS_URL: String get() = Endpoints.get("ipapi", "https://api.ipapi.is/")
        val IPV6_URL: String get() = Endpoints.get("ipify", "https://api64.ipify.org")
        val PTR_URL: String get() = Endpoints.get("doh", "https://dns.google/resolve?name=")
        val RDAP_URL: String get() = Endpoints.get("rdap", "https://rdap.org/ip/")

        /** Source name added when the RDAP lookup succeeded. */
        const val RDAP_SOURCE = "RDAP"
        const val WHOAMI_HOST = "whoami.akamai.net"

        /** Resolver the whoami probe is sent to. */
        val DNS_PROBE_SERVER: String get() = Endpoints.get("dnsProbe", "1.1.1.1")
        val DNS_PROBE_PORT: Int get() = Endpoints.int("dnsProbePort", 53)
        /**
         * Both time values of the default GET use this constant. The DNS probe has its own
         * constant of equal size.
         */
        private const val TIMEOUT_MS = 7_000
        private const val DNS_TIMEOUT_MS = 7_000

        /** Default HTTP GET, through the active SOCKS port if there is one. */
        private suspend fun detailsGet(url: String): String =
            httpGetViaSocks(
                url,
                VpnManager.activeSocksPort,
                "ZedSecure",
                TIMEOUT_MS,
                TIMEOUT_MS,
                true
            )
    }
}
