/*
 * The geo data files the routing rules read (geoip.dat and geosite.dat) in the app's asset folder:
 * what is there, and downloading both from the chosen source. A source is a URL folder ending in
 * "/" or the name of a known release; each file is fetched to a temporary file, checked to hold
 * geo entries, and then moved over the old one, so a failed download never leaves half a file.
 */
package dev.rennelia.zedsecure.data.assets

import dev.rennelia.zedsecure.core.VpnManager
import dev.rennelia.zedsecure.platform.AppDirs
import dev.rennelia.zedsecure.platform.Endpoints
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The geo asset files in [dir]. */
class GeoAssets(val dir: File) {

    /** Each geo file with its presence, size and time. */
    fun assets(): List<GeoAsset> = FILES.map {
        val f = File(dir, it)
        GeoAsset(it, f.isFile && f.length() > 0, f.length(), f.lastModified())
    }

    /** Both files are there and not empty. */
    fun allPresent(): Boolean = assets().all { it.present }

    /**
     * Downloads both files from [source] (through the tunnel's local port while one is up);
     * true when both arrived.
     */
    suspend fun downloadAll(source: String): Boolean = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val base = baseOf(source)
        FILES.all { name -> runCatching { download(base + name, File(dir, name)) }.getOrDefault(false) }
    }

    private fun download(url: String, target: File): Boolean {
        // Through the tunnel the JDK's SOCKS client logs in with the local proxy's credentials
        // (installLocalProxyAuthenticator).
        val proxy = VpnManager.activeSocksPort?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it)) }
            ?: Proxy.NO_PROXY
        val conn = URI(url).toURL().openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.instanceFollowRedirects = true
        try {
            if (conn.responseCode !in 200..299) return false
            val bytes = conn.inputStream.use { it.readBytes() }
            // A geo list starts with a length-delimited entry (field 1); anything else is no geo file.
            if (bytes.isEmpty() || bytes[0] != 0x0a.toByte()) return false
            val tmp = File(target.parentFile, target.name + ".part")
            tmp.writeBytes(bytes)
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return true
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** The two files, in download order. */
        val FILES = listOf("geoip.dat", "geosite.dat")

        private const val TIMEOUT_MS = 15_000

        /** Release folders of the known sources, by name; each is a setting "geo.<name>". */
        private val KNOWN = mapOf(
            "Loyalsoldier" to "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/",
            "Chocolate4U" to "https://github.com/Chocolate4U/Iran-v2ray-rules/releases/latest/download/",
        )

        /** The app's asset folder. */
        val shared: GeoAssets by lazy { GeoAssets(File(AppDirs.data, "assets")) }

        /** The URL folder of [source]. */
        fun baseOf(source: String): String {
            val s = source.trim()
            val url = if ("://" in s) s else Endpoints.get("geo.$s", KNOWN[s] ?: KNOWN.values.first())
            return if (url.endsWith("/")) url else "$url/"
        }
    }
}
