/*
 * Small security helpers: random tokens from SecureRandom and whether the CPU has AES
 * instructions (read from /proc/cpuinfo; assumed when it cannot be read).
 */
package dev.rennelia.zedsecure.platform

import java.io.File
import java.security.SecureRandom

private val random = SecureRandom()
private const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** [length] random letters and digits. */
fun secureRandomToken(length: Int): String =
    buildString(length) { repeat(length) { append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]) } }

/** True when the CPU reports AES instructions, so AES-GCM beats ChaCha20. */
fun hasAesGcmHardware(): Boolean =
    runCatching { Regex("""\baes\b""").containsMatchIn(File("/proc/cpuinfo").readText()) }.getOrDefault(true)
