/*
 * Creates one shared username and password pair for the process and rewrites proxy config JSON so
 * the matching local inbounds require it. begin stores the pair in current and then installs the
 * platform authenticator, and end clears it. secureXray and secureSingBox take credentials as a
 * parameter instead of reading current, so the caller passes the pair that begin returned. Both
 * return the original string unchanged when parsing fails, there is no inbounds array, or no
 * inbound matched.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.platform.installLocalProxyAuthenticator
import dev.rennelia.zedsecure.platform.secureRandomToken

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Secures the localhost proxy with ONE shared random username/password.
 *
 * Loopback ports are reachable by any process on the device, so an open
 * inbound would let any other app silently tunnel through Zed. Gating it on
 * credentials means that only clients given those credentials can use the
 * tunnel.
 *
 * The set is random per process (never persisted, never hard-coded), so other
 * apps cannot replay it. A single pair is used for every local inbound - one
 * credential, one thing to keep consistent.
 */
object LocalProxyAuth {

    data class Credentials(val user: String, val pass: String)

    /**
     * Volatile makes a pair written by begin or end visible to other threads that read current,
     * and the private setter limits writes to those two methods.
     */
    @Volatile
    var current: Credentials? = null
        private set

    /** Generate fresh credentials for this process and install the Java authenticator. */
    fun begin(): Credentials {
        // Each call makes a new pair, and it replaces any earlier one in current.
        val c = Credentials(user = "z" + secureRandomToken(11), pass = secureRandomToken(28))
        current = c
        // current is set before this call, so anything that reads it afterwards already sees the
        // new pair.
        installLocalProxyAuthenticator()
        return c
    }

    /** Clear the current credentials. */
    fun end() {
        // Only the stored pair is cleared, and nothing else that begin set up is undone here.
        current = null
    }

    /** Tag of the local SOCKS inbound in an Xray config. */
    private const val XRAY_SOCKS_TAG = "socks-in"
    // Only socks/mixed inbounds can carry password auth.
    private val XRAY_SOCKS_PROTOCOLS = setOf("socks", "mixed")

    /**
     * The secured shape of the local SOCKS inbound in an Xray config.
     *
     * Inbounds are matched by TAG, or by the given PORT when one is passed.
     * Returns the input unchanged when it cannot be parsed or nothing matched.
     */
    fun secureXray(json: String, credentials: Credentials, port: Int? = null): String {
        val root = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return json
        val inbounds = root["inbounds"] as? JsonArray ?: return json
        var changed = false
        val secured = buildJsonArray {
            for (el in inbounds) {
                val ib = el as? JsonObject
                val tag = (ib?.get("tag") as? JsonPrimitive)?.contentOrNull
                val protocol = (ib?.get("protocol") as? JsonPrimitive)?.contentOrNull?.lowercase()
                // This accepts a number or a numeric string such as " 10808 ". A non-numeric port
                // becomes null and so never matches the port argument.
                val inboundPort = (ib?.get("port") as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                // Either test is enough, but a socks or mixed protocol is still required, in any
                // case. An http inbound tagged socks-in is kept as is, while a socks inbound
                // tagged other on port 10808 matches when port is 10808.
                val isLocalProxy = tag == XRAY_SOCKS_TAG ||
                    (port != null && inboundPort == port)
                if (ib != null && isLocalProxy && protocol in XRAY_SOCKS_PROTOCOLS) {
                    // Preserve existing settings (udp, ip, …) but force password auth.
                    val settings = ib["settings"] as? JsonObject ?: JsonObject(emptyMap())
                    // Map plus puts the right side last, so any existing auth or accounts are
                    // replaced and every other settings key is kept.
                    add(
                        JsonObject(
                            ib + (
                                "settings" to JsonObject(
                                    settings + mapOf(
                                        "auth" to JsonPrimitive("password"),
                                        "accounts" to buildJsonArray {
                                            add(buildJsonObject {
                                                put("user", credentials.user)
                                                put("pass", credentials.pass)
                                            })
                                        },
                                    ),
                                )
                                )
                        ),
                    )
                    changed = true
                } else {
                    // Inbounds that are not objects, or that do not match, are copied unchanged,
                    // and the array keeps its order.
                    add(el)
                }
            }
        }
        // Re-serializing happens only after a change, so an untouched config keeps its exact
        // original text and formatting.
        return if (changed) JsonObject(root + ("inbounds" to secured)).toString() else json
    }

    /**
     * The secured shape of the `zed-local` inbound in a sing-box config: a user list
     * matching the sing-box inbound user shape. Matched by tag.
     */
    fun secureSingBox(json: String, credentials: Credentials): String {
        // Any exception from SingBoxJson.parse, or a root that is not an object, falls back to the
        // original string.
        val root = runCatching { SingBoxJson.parse(json) as? JsonObject }.getOrNull() ?: return json
        val inbounds = root["inbounds"] as? JsonArray ?: return json
        var changed = false
        val secured = buildJsonArray {
            for (el in inbounds) {
                val ib = el as? JsonObject
                val tag = (ib?.get("tag") as? JsonPrimitive)?.contentOrNull
                // The match uses only the tag, with no protocol check, and any existing users
                // array is overwritten with the single pair.
                if (ib != null && tag == "zed-local") {
                    add(
                        JsonObject(
                            ib + ("users" to buildJsonArray {
                                add(buildJsonObject {
                                    put("username", credentials.user)
                                    put("password", credentials.pass)
                                })
                            }),
                        ),
                    )
                    changed = true
                } else {
                    add(el)
                }
            }
        }
        return if (changed) JsonObject(root + ("inbounds" to secured)).toString() else json
    }
}
