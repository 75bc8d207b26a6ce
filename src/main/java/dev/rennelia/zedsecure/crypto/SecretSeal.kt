/*
 * Seals short secrets (IKEv2 and OpenVPN passwords) for storage with AES-256-GCM under a random
 * key kept in the app's data folder, readable by this user only. A sealed value is "zs1:" plus
 * base64 of the 12-byte nonce and the ciphertext; the purpose string is bound in as associated
 * data, so a sealed password cannot be replayed as a PSK.
 */
package dev.rennelia.zedsecure.crypto

import dev.rennelia.zedsecure.platform.AppDirs
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Seals and opens secrets kept at rest. */
object SecretSeal {

    private const val PREFIX = "zs1:"
    private const val KEY_FILE = "seal.key"
    private val random = SecureRandom()

    /** [plain] sealed for [purpose]. */
    fun seal(plain: String, purpose: String): String {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(purpose.encodeToByteArray())
        return PREFIX + Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.encodeToByteArray()))
    }

    /** The plain text of [sealed], or null when it is not sealed for [purpose] with this key. */
    fun open(sealed: String, purpose: String): String? = runCatching {
        val raw = Base64.getDecoder().decode(sealed.removePrefix(PREFIX).takeIf { sealed.startsWith(PREFIX) } ?: return null)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, raw, 0, 12))
        cipher.updateAAD(purpose.encodeToByteArray())
        cipher.doFinal(raw, 12, raw.size - 12).decodeToString()
    }.getOrNull()

    /** The installation key, made on first use. */
    @Synchronized
    private fun key(): ByteArray {
        val file = File(AppDirs.data, KEY_FILE)
        if (file.isFile && file.length() == 32L) return file.readBytes()
        val key = ByteArray(32).also { random.nextBytes(it) }
        file.delete()
        file.createNewFile()
        file.setReadable(false, false); file.setReadable(true, true)
        file.setWritable(false, false); file.setWritable(true, true)
        file.writeBytes(key)
        return key
    }
}
