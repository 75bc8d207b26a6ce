/*
 * Encodes DNS queries and decodes responses in the standard wire format for a resolver. `query`
 * writes a 12-byte header and one question, and `answers` checks a reply's header, skips its
 * questions and turns A and PTR records into `Answer` values through `skipName` and `readName`.
 * `reverseName` builds the PTR query name for an IP literal, using `expandIpv6` for IPv6. Nothing
 * is shared between calls, so the functions can be called in any order.
 */
package dev.rennelia.zedsecure.data.net

/**
 * Minimal DNS wire-format codec for the resolver (`dev.rennelia.zedsecure.data.net`): build a query
 * and read the answers back out. Pure (bytes in, data out).
 */
internal object DnsWire {
    /** QTYPE for an IPv4 address. */
    const val TYPE_A: Int = 1

    /** QTYPE for a reverse-DNS name lookup. */
    const val TYPE_PTR: Int = 12

    /** One answer record: [type] is the record's TYPE (1 = A, 12 = PTR); [data] its readable form —
     *  the IPv4 address for an A record, the domain name for a PTR record. */
    class Answer(val type: Int, val data: String)

    /** A recursion-desired IN query for [name]/[type]. */
    fun query(id: Int, name: String, type: Int): ByteArray {
        /**
         * The header goes out big-endian through `addU16` in this order: ID, flags, QDCOUNT,
         * ANCOUNT, NSCOUNT, ARCOUNT.
         */
        val out = ArrayList<Byte>(64)
        addU16(out, id)
        addU16(out, 0x0100) // standard query, recursion desired
        addU16(out, 1)      // QDCOUNT
        addU16(out, 0)
        addU16(out, 0)
        addU16(out, 0)
        /**
         * A trailing dot and empty labels are dropped, so "a.com." and "a..com" encode the same
         * way, and an empty name yields only the root byte. A label longer than 63 UTF-8 bytes
         * makes `require` throw IllegalArgumentException.
         */
        for (label in name.trimEnd('.').split('.').filter { it.isNotEmpty() }) {
            val bytes = label.encodeToByteArray()
            require(bytes.size in 1..63) { "bad DNS label" }
            out.add(bytes.size.toByte())
            for (b in bytes) out.add(b)
        }
        out.add(0) // root
        addU16(out, type)
        addU16(out, 1) // QCLASS IN
        return out.toByteArray()
    }

    /**
     * Every A / PTR answer in [message], in wire order (CNAMEs and other record types skipped);
     * `emptyList()` for anything that isn't a clean response — too short, a mismatched transaction
     * [id], not a response, a non-zero RCODE, or a malformed question section. A malformed or
     * truncated answer section yields the answers read up to that point.
     *
     * Only an IPv4, 4-byte A record and a decodable PTR name are surfaced; anything else is skipped.
     */
    fun answers(message: ByteArray, id: Int? = null): List<Answer> {
        if (message.size < 12) return emptyList()
        // When `id` is null, any transaction ID is accepted.
        if (id != null && u16(message, 0) != id) return emptyList()
        val flags = u16(message, 2)
        if (flags and 0x8000 == 0) return emptyList() // not a response
        // The low four flag bits hold the RCODE.
        if (flags and 0x000f != 0) return emptyList() // RCODE != NOERROR
        val questions = u16(message, 4)
        val answers = u16(message, 6)
        var at = 12
        // If a question runs past the end, the next `skipName` returns null, so the whole reply is
        // rejected.
        repeat(questions) {
            at = skipName(message, at) ?: return emptyList()
            at += 4 // QTYPE + QCLASS
        }
        val found = ArrayList<Answer>()
        repeat(answers) {
            at = skipName(message, at) ?: return found
            // After the owner name come 10 fixed bytes: TYPE, CLASS, TTL and RDLENGTH. CLASS and
            // TTL are read past but not used.
            if (at + 10 > message.size) return found
            val type = u16(message, at)
            val rdlength = u16(message, at + 8)
            val rdata = at + 10
            if (rdata + rdlength > message.size) return found
            when {
                type == 1 && rdlength == 4 ->
                    found.add(Answer(type, (0 until 4).joinToString(".") {
                        (message[rdata + it].toInt() and 0xff).toString() }))
                // PTR data is a name that may point back into earlier bytes. If it can't be read,
                // only this record is skipped.
                type == TYPE_PTR ->
                    readName(message, rdata)?.let { found.add(Answer(type, it)) }
            }
            // Stepping by `rdlength` moves past every record, including skipped types such as
            // CNAME.
            at = rdata + rdlength
        }
        return found
    }

    /**
     * The `in-addr.arpa` / `ip6.arpa` name a PTR query reverses: the label-reversed, nibble-expanded
     * form of [ip] — `"8.8.4.4"` → `"4.4.8.8.in-addr.arpa"`, and for IPv6 the 32 address-nibbles
     * reversed, one per label, under `ip6.arpa`. Null when [ip] is neither a well-formed IPv4 nor
     * IPv6 literal.
     */
    fun reverseName(ip: String): String? {
        val octets = ip.split('.')
        if (octets.size == 4 && octets.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }) {
            return octets.reversed().joinToString(".") + ".in-addr.arpa"
        }
        val groups = expandIpv6(ip) ?: return null
        // Each group is padded to four hex digits, giving 32 characters that are reversed and
        // dot-joined. "::1" becomes "1" followed by 31 ".0" labels, then ".ip6.arpa".
        return groups.joinToString("") { it.padStart(4, '0') }.reversed()
            .toCharArray().joinToString(".") + ".ip6.arpa"
    }

    /** Whether [ip] falls in the fake-DNS range `198.18.0.0/15`. */
    fun isFakeDnsAddress(ip: String): Boolean {
        // Only the first two octets are tested, since 198.18.x.x and 198.19.x.x together make up
        // the /15.
        val parts = ip.split('.').mapNotNull { it.toIntOrNull() }
        return parts.size == 4 && parts[0] == 198 && (parts[1] == 18 || parts[1] == 19)
    }

    private fun expandIpv6(ip: String): List<String>? {
        // Any zone index after '%' is removed before parsing.
        val address = ip.substringBefore('%').trim()
        if (!address.contains(':')) return null
        val halves = address.split("::")
        if (halves.size > 2) return null
        val head = halves[0].split(':').filter { it.isNotEmpty() }
        val tail = if (halves.size == 2) halves[1].split(':').filter { it.isNotEmpty() } else emptyList()
        val missing = 8 - head.size - tail.size
        // Without "::" there must be exactly eight groups. With it, zeros fill the gap: in
        // "2001:db8::1" the head has 2 groups and the tail 1, so 5 "0" groups are inserted.
        if (missing < 0 || (halves.size == 1 && missing != 0)) return null
        val groups = head + List(missing) { "0" } + tail
        if (groups.any { it.length > 4 || it.any { c -> c !in '0'..'9' && c.lowercaseChar() !in 'a'..'f' } }) {
            return null
        }
        return groups.map { it.lowercase() }
    }

    /**
     * Reads a big-endian unsigned 16-bit value, so the caller must make sure `at + 1` is in range.
     */
    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

    /** The offset just past the (possibly compressed) name starting at [start], or null on malformed. */
    private fun skipName(b: ByteArray, start: Int): Int? {
        var at = start
        while (at < b.size) {
            val len = b[at].toInt() and 0xff
            when {
                len == 0 -> return at + 1
                // A compression pointer is two bytes long and ends the name's span here.
                len and 0xc0 == 0xc0 -> return if (at + 1 < b.size) at + 2 else null
                else -> at += 1 + len
            }
        }
        return null
    }

    /** The (possibly compression-pointed) name starting at [start], dots-joined; null on malformed. */
    private fun readName(b: ByteArray, start: Int): String? {
        val labels = ArrayList<String>()
        var at = start
        var jumps = 0
        while (at < b.size) {
            val len = b[at].toInt() and 0xff
            when {
                len == 0 -> return labels.joinToString(".")
                len and 0xc0 == 0xc0 -> {
                    // Capping jumps at 16 keeps a pointer loop from running forever.
                    if (at + 1 >= b.size || ++jumps > 16) return null
                    // The target offset is the low 14 bits of the two pointer bytes.
                    at = ((len and 0x3f) shl 8) or (b[at + 1].toInt() and 0xff)
                }
                at + 1 + len > b.size -> return null
                else -> {
                    // Label bytes are decoded as UTF-8, and any dot inside a label is left
                    // unescaped.
                    labels.add(b.copyOfRange(at + 1, at + 1 + len).decodeToString())
                    at += 1 + len
                }
            }
        }
        return null
    }

    /**
     * The high byte is written first, and only the low 16 bits of `v` are kept.
     */
    private fun addU16(out: ArrayList<Byte>, v: Int) {
        out.add(((v shr 8) and 0xff).toByte())
        out.add((v and 0xff).toByte())
    }
}
