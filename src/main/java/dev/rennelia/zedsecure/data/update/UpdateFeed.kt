/*
 * Reads the update feed: one JSON object with versionName, releaseNotes, downloadUrl and an
 * optional assets map, fetched from the "updateFeed" setting (through the tunnel's local port while
 * one is up). No feed is set by default; newer compares dotted version numbers.
 */
package dev.rennelia.zedsecure.data.update

import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.platform.httpGetViaSocks
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Fetches the latest release's [UpdateInfo]. */
object UpdateFeed {

    /** The latest release, or null when no feed is set or it cannot be read. */
    suspend fun latest(): UpdateInfo? {
        val url = Endpoints.get("updateFeed", "").ifBlank { return null }
        val body = runCatching { httpGetViaSocks(url, VpnManager.activeSocksPort, "ZedSecure", 10_000, 15_000, true) }
            .getOrNull() ?: return null
        val o = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        fun text(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        val version = text("versionName") ?: return null
        val assets = (o["assets"] as? JsonObject)?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }?.toMap()
        return UpdateInfo(version, text("releaseNotes").orEmpty(), text("downloadUrl"), assets.orEmpty())
    }

    /** True when [candidate] is a higher dotted version than [current] ("1.10.0" > "1.9.2"). */
    fun newer(candidate: String, current: String): Boolean {
        val a = candidate.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
