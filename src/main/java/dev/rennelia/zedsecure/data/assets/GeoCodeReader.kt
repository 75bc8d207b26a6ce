/*
 * Pulls the set of uppercase country codes out of geosite.dat and geoip.dat by walking the
 * protobuf wire format by hand. read pairs both files into GeoCodes and yields null when either
 * yields nothing, and readFor adds a warning for codes the rulesets name but the files lack. codes
 * caches each parse by absolute path, keyed on size and mtime. parse walks the top-level entries,
 * and Reader counts consumed bytes so entry bounds can be checked. codes and the logging in
 * readFor share the object's monitor, so cache and lastMissing are never touched concurrently.
 */
package dev.rennelia.zedsecure.data.assets

import dev.rennelia.zedsecure.core.LogBus
import dev.rennelia.zedsecure.domain.config.GeoCodes
import dev.rennelia.zedsecure.domain.model.RulesetItem
import java.io.File

/**
 * Reads the country codes a geo data file contains, straight off its protobuf wire
 * format. Parsed sets are cached per file.
 */
object GeoCodeReader {

    /** The codes in `<dir>/geosite.dat` and `<dir>/geoip.dat`, or null when either is absent, unreadable or empty. */
    fun read(dir: File): GeoCodes? {
        // geosite is checked first, so when it is missing geoip is never opened.
        val site = codes(File(dir, "geosite.dat")) ?: return null
        val ip = codes(File(dir, "geoip.dat")) ?: return null
        return GeoCodes(site, ip)
    }

    /**
     * The codes in the geo files, or null when they cannot be read. Codes named by
     * the rulesets but absent from the files are logged, once each time that set
     * changes.
     */
    fun readFor(dir: File, rulesets: List<RulesetItem>): GeoCodes? {
        val available = read(dir) ?: return null
        val missing = available.missingIn(rulesets)
        synchronized(this) {
            // Only a change in the set is worth a line, not each call.
            if (missing.isNotEmpty() && missing != lastMissing) {
                LogBus.append("W/Routing: ${missing.joinToString()} is not in the geo files, so the rule skips it; another source in Settings › Assets may have it")
            }
            // Stored even when empty, so a set that disappears and later returns is logged again.
            lastMissing = missing
        }
        return available
    }

    private var lastMissing: List<String> = emptyList()

    // Parsed codes per path, reused while the file's size and mtime are unchanged.
    private class Cached(val size: Long, val modified: Long, val codes: Set<String>)

    private val cache = HashMap<String, Cached>()

    @Synchronized
    private fun codes(file: File): Set<String>? {
        // A nonexistent file reports length 0, so the same test below rejects it.
        val size = file.length()
        if (!file.isFile || size <= 0L) return null
        val modified = file.lastModified()
        cache[file.absolutePath]?.let { hit ->
            if (hit.size == size && hit.modified == modified) return hit.codes
        }

        // Any I/O or format error becomes null and nothing is cached, so a corrupt file acts like
        // an absent one and is parsed again on the next call.
        val codes = runCatching {
            file.inputStream().buffered(64 * 1024).use { parse(it, size) }
        }.getOrNull() ?: return null
        if (codes.isEmpty()) return null
        cache[file.absolutePath] = Cached(size, modified, codes)
        return codes
    }

    private fun parse(input: java.io.InputStream, size: Long): Set<String> {
        val r = Reader(input)
        val codes = HashSet<String>()

        // The file is a sequence of length-delimited entry messages. Anything
        // else is not a geo list and fails the parse.
        while (true) {
            val key = r.varintOrNull() ?: break
            // The low three bits are the wire type; every top-level record must be
            // length-delimited (2).
            if (key and 7L != 2L) throw IllegalStateException("not a geo list")
            val length = r.varint()
            // An entry reaching past the file's end means the file was cut off.
            val entryEnd = r.consumed + length
            if (entryEnd > size) throw IllegalStateException("truncated")
            while (r.consumed < entryEnd) {
                val field = r.varint()
                // Varint, fixed64, fixed32 and length-delimited fields are handled; group wire
                // types 3 and 4 are rejected.
                when ((field and 7L).toInt()) {
                    0 -> r.varint()
                    1 -> r.skip(8)
                    5 -> r.skip(4)
                    2 -> {
                        val len = r.varint()
                        if (r.consumed + len > entryEnd) throw IllegalStateException("bad length")
                        // Field 1 of an entry is its country code, the only bytes we keep.
                        if (field ushr 3 == 1L) {
                            // After the code, the rest of the entry is skipped at once, landing
                            // exactly on entryEnd.
                            codes += r.bytes(len.toInt()).decodeToString().uppercase()
                            r.skip(entryEnd - r.consumed)
                        } else {
                            r.skip(len)
                        }
                    }
                    else -> throw IllegalStateException("bad wire type")
                }
            }
            // Catches a varint or fixed-width field that ran past the entry's end.
            if (r.consumed != entryEnd) throw IllegalStateException("bad entry")
        }
        return codes
    }

    private class Reader(private val input: java.io.InputStream) {
        var consumed = 0L
            private set

        fun varintOrNull(): Long? {
            var result = 0L
            var shift = 0
            while (true) {
                val b = input.read()
                // End of stream before any byte is a clean stop; mid-varint it means truncation.
                if (b < 0) return if (shift == 0) null else throw java.io.EOFException()
                consumed++
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
                // More than ten bytes cannot fit a Long.
                if (shift > 63) throw IllegalStateException("bad varint")
            }
        }

        fun varint(): Long = varintOrNull() ?: throw java.io.EOFException()

        fun bytes(n: Int): ByteArray {
            val out = ByteArray(n)
            var off = 0
            while (off < n) {
                // read may return fewer bytes than asked, so this loops until n are filled.
                val read = input.read(out, off, n - off)
                if (read < 0) throw java.io.EOFException()
                off += read
            }
            consumed += n
            return out
        }

        fun skip(n: Long) {
            if (n <= 0) return
            var left = n
            while (left > 0) {
                val skipped = input.skip(left)
                if (skipped > 0) {
                    left -= skipped
                } else {
                    // skip can return 0 without being at the end; reading one byte tells end of
                    // stream from a stall.
                    if (input.read() < 0) throw java.io.EOFException()
                    left--
                }
            }
            consumed += n
        }
    }
}
