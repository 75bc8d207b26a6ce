/*
 * The .zsx locked file: profiles sealed under a password. Layout: "ZSX1", a 16-byte salt, the
 * PBKDF2 iteration count (4 bytes, big endian), a 12-byte nonce, then AES-256-GCM ciphertext of
 * the JSON payload (profiles and expiry). The key is PBKDF2-HMAC-SHA256 of the password and salt;
 * the header is bound in as associated data, so any change to the file makes it fail to open.
 */
package dev.rennelia.zedsecure.crypto

import dev.rennelia.zedsecure.domain.config.VpnProfile
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Writes and opens .zsx files. */
object Zsx {

    const val EXTENSION = "zsx"
    private val MAGIC = "ZSX1".encodeToByteArray()
    private const val ITERATIONS = 210_000
    private const val HEADER = 4 + 16 + 4 + 12
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private class Payload(val expiresAt: Long? = null, val profiles: List<VpnProfile>)

    /** The opened contents of a file. */
    class Contents(val profiles: List<VpnProfile>, val expiresAt: Long?)

    /** The file bytes sealing [request]'s profiles under its password. */
    fun seal(request: ZsxSealRequest): ByteArray {
        require(request.password.isNotEmpty()) { "a password is required" }
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val header = ByteBuffer.allocate(HEADER).put(MAGIC).put(salt).putInt(ITERATIONS).put(nonce).array()
        val plain = json.encodeToString(Payload.serializer(), Payload(request.expiresAt, request.profiles))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(request.password, salt, ITERATIONS), GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        return header + cipher.doFinal(plain.encodeToByteArray())
    }

    /**
     * Opens [bytes] with [password]. Throws on a wrong password, a changed or foreign file, and
     * (given [nowMs]) an expired one.
     */
    fun open(bytes: ByteArray, password: String, nowMs: Long = System.currentTimeMillis()): Contents {
        require(bytes.size > HEADER && bytes.copyOfRange(0, 4).contentEquals(MAGIC)) { "not a locked file" }
        val buf = ByteBuffer.wrap(bytes)
        buf.position(4)
        val salt = ByteArray(16).also { buf.get(it) }
        val iterations = buf.int
        val nonce = ByteArray(12).also { buf.get(it) }
        require(iterations in 1..10_000_000) { "not a locked file" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt, iterations), GCMParameterSpec(128, nonce))
        cipher.updateAAD(bytes, 0, HEADER)
        val plain = cipher.doFinal(bytes, HEADER, bytes.size - HEADER).decodeToString()
        val payload = json.decodeFromString(Payload.serializer(), plain)
        payload.expiresAt?.let { require(nowMs <= it) { "the locked file has expired" } }
        return Contents(payload.profiles, payload.expiresAt)
    }

    private fun key(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }
}
