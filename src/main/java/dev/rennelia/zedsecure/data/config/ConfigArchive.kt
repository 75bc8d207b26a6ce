/*
 * Turns the bytes of a ZIP archive into a list of text entries, each holding the entry's path and
 * its trimmed text. entries() runs read() with UTF-8 entry names and, if that throws, once more
 * with ISO-8859-1, returning an empty list when both fail. read() skips directories, dot files,
 * macOS metadata and known binary extensions, and stops after 5,000 entries or 64 MiB of read
 * data.
 */
package dev.rennelia.zedsecure.data.config

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

object ConfigArchive {

    class Entry(val path: String, val text: String) {
        /**
         * Example: "vpn/Home.ovpn" gives "Home", while a name without a dot keeps its whole file
         * name.
         */
        val baseName: String get() = path.substringAfterLast('/').substringBeforeLast('.').trim()
        val isOvpn: Boolean get() = path.endsWith(".ovpn", ignoreCase = true)
    }

    fun isZip(bytes: ByteArray): Boolean =
        bytes.size >= 4 &&
            bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() &&
            bytes[2] == 3.toByte() && bytes[3] == 4.toByte()

    fun entries(bytes: ByteArray): List<Entry> {
        val utf8 = runCatching { read(bytes, Charsets.UTF_8) }.getOrNull()
        if (utf8 != null) return utf8
        return runCatching { read(bytes, Charsets.ISO_8859_1) }.getOrDefault(emptyList())
    }

    private fun read(bytes: ByteArray, names: java.nio.charset.Charset): List<Entry> {
        val out = mutableListOf<Entry>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(bytes), names).use { zip ->
            while (out.size < MAX_ENTRIES) {
                // ZipInputStream raises IllegalArgumentException for an entry name it cannot
                // decode, and rethrowing it lets entries() retry with the other charset; any other
                // error ends the scan but keeps the entries already read.
                val entry = try { zip.nextEntry } catch (e: IllegalArgumentException) { throw e } catch (e: Exception) { break } ?: break
                if (entry.isDirectory) continue
                val path = entry.name.replace('\\', '/')
                val file = path.substringAfterLast('/')
                if (file.isEmpty() || file.startsWith(".") || path.startsWith("__MACOSX/")) continue
                val ext = file.substringAfterLast('.', "").lowercase()
                if (ext in SKIPPED) continue
                val data = runCatching { zip.readCapped(MAX_ENTRY_BYTES) }.getOrNull() ?: continue
                total += data.size
                if (total > MAX_TOTAL_BYTES) break
                // Drop a leading byte-order mark before trimming
                val text = data.decodeToString().trimStart('\uFEFF').trim()
                // A NUL character marks binary data, so such entries are dropped.
                if (text.isNotEmpty() && text.indexOf('\u0000') < 0) out += Entry(path, text)
            }
        }
        return out
    }

    private fun InputStream.readCapped(cap: Int): ByteArray? {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            val n = read(chunk)
            if (n < 0) return buffer.toByteArray()
            // The check runs before writing, so an entry of exactly cap bytes is kept, while one
            // more byte returns null and the entry is skipped.
            if (buffer.size() + n > cap) return null
            buffer.write(chunk, 0, n)
        }
    }

    private const val MAX_ENTRIES = 5_000
    private const val MAX_ENTRY_BYTES = 1024 * 1024
    private const val MAX_TOTAL_BYTES = 64 * 1024 * 1024
    private val SKIPPED = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "pdf", "apk", "exe", "dll",
        "so", "zip", "rar", "7z", "gz", "tgz", "tar", "xz", "mp3", "mp4", "mkv",
        "doc", "docx", "xls", "xlsx"
    )
}
