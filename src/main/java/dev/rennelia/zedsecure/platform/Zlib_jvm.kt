/*
 * Inflates zlib-wrapped bytes with java.util.zip.Inflater. It returns null rather than throwing
 * when the input is truncated, needs a preset dictionary, is malformed or decodes to nothing, and
 * end() always frees native memory.
 */
package dev.rennelia.zedsecure.platform

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

fun inflateZlib(data: ByteArray): ByteArray? {
    return try {
        val inflater = Inflater()
        try {
            inflater.setInput(data)
            val out = ByteArrayOutputStream(maxOf(data.size * 4, 1024))
            val buf = ByteArray(16384)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                if (n == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) return null
                } else out.write(buf, 0, n)
            }
            out.toByteArray().takeIf { it.isNotEmpty() }
        } finally {
            inflater.end()
        }
    } catch (e: Throwable) {
        null
    }
}
