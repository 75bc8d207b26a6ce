/*
 * Registers a device with the WARP registration API in two HTTP calls and turns the second answer
 * into a MASQUE ServerConfig. register first posts a random key and serial to create the device
 * and reads back its id and token. It then PATCHes that device, with the token as a bearer
 * credential, to attach a freshly generated P-256 public key. serverFrom then pulls the first
 * peer's PEM key (via pemBody), its endpoint host (via hostOf) and the tunnel addresses. parse,
 * text and errorOf turn unreadable or error answers into WarpRegistrationException, so every
 * failure reaches the caller as that one type.
 */
package dev.rennelia.zedsecure.data.net

import dev.rennelia.zedsecure.domain.config.Protocol
import dev.rennelia.zedsecure.domain.config.SecurityConfig
import dev.rennelia.zedsecure.domain.config.ServerConfig
import dev.rennelia.zedsecure.domain.config.TransportConfig
import dev.rennelia.zedsecure.platform.Endpoints
import dev.rennelia.zedsecure.platform.httpPatchJson
import dev.rennelia.zedsecure.platform.httpJson
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Issues a Cloudflare WARP account for the core's MASQUE transport.
 *
 * A device is registered first, then an **ECDSA P-256** key is enrolled on it with
 * `tunnel_type = masque`. The answer carries the server's public key as PEM, the
 * MASQUE endpoint and the tunnel addresses, which are turned into a [ServerConfig].
 */
@OptIn(ExperimentalEncodingApi::class)
object WarpMasque {

    /**
     * The device id from the first answer is appended to this URL to address the PATCH in the
     * second call.
     */
    private val REG_URL: String get() = Endpoints.get("warp", "https://api.cloudflareclient.com/v0a4471/reg")
    private const val PORT = 443
    const val NAME = "Cloudflare WARP"

    // Headers of the official WARP Android client.
    private val HEADERS = mapOf(
        "User-Agent" to "WARP for Android",
        "CF-Client-Version" to "a-6.35-4471",
        "Content-Type" to "application/json; charset=UTF-8",
    )

    /**
     * isLenient lets parseToJsonElement accept answers that are not strict JSON instead of
     * throwing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Register a fresh ECDSA device on Cloudflare and return a finished [ServerConfig].
     * [socksPort] routes the registration calls through the running tunnel's loopback
     * SOCKS5; `null` registers directly.
     * @throws WarpRegistrationException with a human-readable reason on failure.
     */
    suspend fun register(socksPort: Int? = null): ServerConfig {
        val random = SecureRandom()
        // Stage 1: register the device (an x25519 placeholder key — unused for MASQUE).
        val gen = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }
        // public.encoded is the X.509 SubjectPublicKeyInfo DER and private.encoded the PKCS#8 DER
        // of this pair; both are base64-encoded below.
        val deviceKp = gen.generateKeyPair()
        // These 32 random bytes serve only as the first call's key; nothing derived from them is
        // kept.
        val placeholder = ByteArray(32).also { random.nextBytes(it) }
        // A random per-device hex serial.
        val serialBytes = ByteArray(8).also { random.nextBytes(it) }

        val reg = buildJsonObject {
            put("key", Base64.Default.encode(placeholder))
            put("install_id", ""); put("fcm_token", "")
            // The current wall-clock time with its local offset, formatted by cloudflareTime.
            put("tos", cloudflareTime(System.currentTimeMillis()))
            put("model", "PC")
            // Eight bytes become sixteen lowercase hex digits; a negative byte such as -1 prints
            // as "ff", not "-1".
            put("serial_number", serialBytes.joinToString("") { "%02x".format(it) })
            put("os_version", "")
            put("key_type", "curve25519"); put("tunnel_type", "wireguard")
            put("locale", "en_US")
        }
        val registration = httpJson("POST", REG_URL, HEADERS, reg.toString(), socksPort = socksPort)
        // Any non-2xx status aborts before the body is parsed, with errorOf's message.
        if (registration.code !in 200..299) throw WarpRegistrationException(errorOf(registration.code, registration.body))
        val device = parse(registration.body)
        // text yields null for a missing or non-string field, so even a numeric id lands on this
        // throw.
        val id = device.text("id") ?: throw WarpRegistrationException("Cloudflare sent no device id")
        val token = device.text("token") ?: throw WarpRegistrationException("Cloudflare sent no device token")

        // Stage 2: PATCH the ECDSA P-256 device key with MASQUE to get the peer + tunnel config.
        val body = buildJsonObject {
            put("key", Base64.Default.encode(deviceKp.public.encoded))
            put("key_type", "secp256r1")
            put("tunnel_type", "masque")
            put("name", "ZedSecure")
        }
        // Adding a pair builds a new map, so the shared HEADERS never carries the token.
        val keyUpload = httpPatchJson("$REG_URL/$id", HEADERS + ("Authorization" to "Bearer $token"), body.toString(), socksPort = socksPort)
        if (keyUpload.code !in 200..299) throw WarpRegistrationException(errorOf(keyUpload.code, keyUpload.body))
        // The private key travels into the config as base64 PKCS#8 DER, matching the public key
        // sent above.
        return serverFrom(parse(keyUpload.body), Base64.Default.encode(deviceKp.private.encoded))
    }

    /** Build the [ServerConfig] from the registration JSON + our ECDSA private key. */
    fun serverFrom(account: JsonObject, privateKey: String): ServerConfig {
        val config = account["config"] as? JsonObject
            ?: throw WarpRegistrationException("Cloudflare sent no tunnel config")
        // Only the first peer is used; an absent or empty peers array, or a non-object entry, ends
        // here.
        val peer = (config["peers"] as? JsonArray)?.firstOrNull() as? JsonObject
            ?: throw WarpRegistrationException("Cloudflare sent no MASQUE endpoint")
        // The peer key arrives as PEM; only its bare base64 body is kept.
        val pubB64 = pemBody(peer.text("public_key") ?: throw WarpRegistrationException("Cloudflare sent no endpoint key"))
        val ep = peer["endpoint"] as? JsonObject
        // v4 wins; v6 is tried only when v4 is absent or hostOf rejects it, e.g. "[]:2408" gives
        // null.
        val host = ep?.text("v4")?.let { hostOf(it) } ?: ep?.text("v6")?.let { hostOf(it) }
            ?: throw WarpRegistrationException("Cloudflare sent no endpoint address")
        val addrs = (config["interface"] as? JsonObject)?.get("addresses") as? JsonObject
        fun withPrefix(a: String?, p: Int) =
            a?.takeIf { it.isNotBlank() }?.let { if (it.contains('/')) it else "$it/$p" }
        // v4 and/or v6 tunnel address; at least one has to come back.
        val addresses = listOfNotNull(withPrefix(addrs?.text("v4"), 32), withPrefix(addrs?.text("v6"), 128))
        if (addresses.isEmpty()) throw WarpRegistrationException("Cloudflare sent no tunnel address")
        // The port is always 443, whatever port the endpoint string carried, since hostOf drops
        // it.
        return ServerConfig(
            protocol = Protocol.MASQUE,
            remark = NAME,
            address = host,
            port = PORT,
            transport = TransportConfig(network = "masque"),
            tls = SecurityConfig(security = "tls", sni = "consumer-masque.cloudflareclient.com", alpn = "h3"),
            secretKey = privateKey,
            peerPublicKey = pubB64,
            localAddresses = addresses,
        )
    }

    /**
     * A bare endpoint host from hostname / ip:port / [v6]:port —
     * "162.159.199.3:2408" → "162.159.199.3", "[2606:4700::]:2408" → "2606:4700::".
     */
    fun hostOf(endpoint: String): String? {
        val ep = endpoint.trim()
        if (ep.isEmpty()) return null
        // Bracketed form: everything between '[' and ']' is the host; an empty pair yields null.
        if (ep.startsWith("[")) return ep.substringAfter('[').substringBefore(']').takeIf { it.isNotEmpty() }
        val colons = ep.count { it == ':' }
        // Zero colons means a bare hostname or IPv4 and is returned whole, as is "2606:4700::1"
        // with several colons.
        return if (colons == 1) ep.substringBefore(':') else ep // a lone colon is a port; anything more is a bare v6
    }

    /** Strip the PEM armor from a peer SPKI key, yielding the bare base64 body. */
    fun pemBody(pem: String): String = pem
        .lineSequence()
        .map { it.trim() }
        .filterNot { it.startsWith("-----") }
        .joinToString("")
        .filterNot { it.isWhitespace() }

    /**
     * Cloudflare's `tos` timestamp: the local wall time with milliseconds
     * (`…HH:mm:ss.SSS`) followed by the device's `±HH:mm` offset.
     */
    fun cloudflareTime(millis: Long): String {
        val tz = TimeZone.getDefault()
        // getOffset includes daylight saving at that instant, so the suffix matches the formatted
        // wall time.
        val offMin = tz.getOffset(millis) / 60_000 // signed minutes east of UTC
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply { timeZone = tz }
        val s = if (offMin < 0) "-" else "+"
        val a = abs(offMin)
        // The sign comes first, then hours and minutes of the absolute value: 330 gives "+05:30"
        // and -210 gives "-03:30".
        val tail = s + (a / 60).toString().padStart(2, '0') + ":" + (a % 60).toString().padStart(2, '0')
        return fmt.format(Date(millis)) + tail
    }

    /**
     * A parse error and a non-object root such as an array both end in the same exception.
     */
    private fun parse(body: String) =
        runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: throw WarpRegistrationException("Cloudflare sent an unreadable answer")

    /**
     * Also keeps empty strings, so callers only get null for a missing or non-string value.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun errorOf(code: Int, body: String): String {
        // Only errors[0].message is read; any parse failure falls through to null.
        val msg = runCatching {
            (json.parseToJsonElement(body) as? JsonObject)
                ?.let { it["errors"] as? JsonArray }?.firstOrNull() as? JsonObject
        }.getOrNull()?.text("message")
        // A blank or missing message falls back to the status, e.g. "Cloudflare answered HTTP
        // 403".
        return if (msg.isNullOrBlank()) "Cloudflare answered HTTP $code" else "Cloudflare: $msg"
    }
}
