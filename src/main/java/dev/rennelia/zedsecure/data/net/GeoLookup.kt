/*
 * Finds the country of a server's host: the name is resolved, then the IP is looked up at an
 * IP-info service (the setting "zedsecure.geoLookup", a URL with {ip}; default ipwho.is), whose
 * JSON names the country code. Answers are cached for the process; a failed lookup gives null
 * and is not cached.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.platform.httpJson
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Country lookup of server hosts. */
object GeoLookup {

    private val cache = ConcurrentHashMap<String, String>()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The two-letter country code of [host], or null when unknown. */
    suspend fun countryOf(host: String): String? = withContext(Dispatchers.IO) {
        val ip = runCatching { InetAddress.getByName(host.removePrefix("[").removeSuffix("]")).hostAddress }.getOrNull()
            ?: return@withContext null
        cache[ip]?.let { return@withContext it }
        val url = Endpoints.get("geoLookup", "https://ipwho.is/{ip}").replace("{ip}", ip)
        val code = runCatching {
            val r = httpJson("GET", url, mapOf("Accept" to "application/json"), null, connectTimeoutMs = 5_000, readTimeoutMs = 8_000)
            if (r.code !in 200..299) return@runCatching null
            val obj = json.parseToJsonElement(r.body) as? JsonObject
            listOf("country_code", "countryCode", "country").firstNotNullOfOrNull { k -> (obj?.get(k) as? JsonPrimitive)?.content }
        }.getOrNull()?.trim()?.uppercase()?.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
        code?.also { cache[ip] = it }
    }
}
