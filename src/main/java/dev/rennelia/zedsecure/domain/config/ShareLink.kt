/*
 * Writes a ServerConfig back out as a share link, in the forms ConfigParser reads: query keys for
 * every non-default TLS and transport value, the remark as the fragment. vmess links are base64
 * JSON. enc percent-encodes a value for a link (spaces as %20, never '+').
 */
package dev.rennelia.zedsecure.domain.config

import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** ServerConfig -> share link. */
object ShareLink {

    /** [value] percent-encoded for use in a link. */
    fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    /** The share link of [c]. */
    fun build(c: ServerConfig): String = when (c.protocol) {
        // vmess links skip url() entirely; the whole server goes into a base64 JSON object (see
        // vmess below) instead of host, query and fragment.
        Protocol.VMESS -> vmess(c)
        Protocol.VLESS -> url("vless", enc(c.userId), c, buildList {
            // encryption is always written, so a blank value still goes out as "none".
            add("encryption" to c.encryption.ifBlank { "none" })
            c.flow?.let { add("flow" to it) }
            // With defaultSecurity "none", a plain server writes no security key and a TLS or
            // REALITY server writes security=tls or security=reality.
            addAll(tlsParams(c, defaultSecurity = "none"))
            addAll(transportParams(c.transport))
        })
        Protocol.TROJAN -> url("trojan", enc(c.userId), c, buildList {
            c.flow?.let { add("flow" to it) }
            addAll(tlsParams(c, defaultSecurity = "none"))
            addAll(transportParams(c.transport))
        })
        Protocol.SHADOWSOCKS -> {
            // Method and password are joined as "method:password" and sent as URL-safe base64
            // without padding; a null method falls back to aes-256-gcm, so password "pw" encodes
            // "aes-256-gcm:pw".
            val creds = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("${c.shadowsocksMethod ?: "aes-256-gcm"}:${c.userId}".encodeToByteArray())
            url("ss", creds, c, buildList {
                addAll(tlsParams(c, defaultSecurity = "none"))
                addAll(transportParams(c.transport))
            })
        }
        Protocol.HYSTERIA -> url("hysteria2", enc(c.userId), c, buildList {
            // Hysteria2 and MASQUE drop the security key whatever its value, but keep every other
            // TLS key.
            addAll(tlsParams(c, defaultSecurity = "tls").filter { it.first != "security" })
            // Only the salamander obfs type is ever written, and only when an obfs password is
            // set.
            c.obfsPassword?.let { add("obfs" to "salamander"); add("obfs-password" to it) }
            c.portHopping?.let { add("mport" to it) }
            c.hopInterval?.let { add("hop_interval" to it) }
            c.bandwidthUp?.let { add("upmbps" to it) }
            c.bandwidthDown?.let { add("downmbps" to it) }
            c.transport.finalMask?.let { add("fm" to it) }
        })
        // All three put the private key in the user part; AmneziaWG shares the wireguard scheme.
        Protocol.WIREGUARD, Protocol.AMNEZIAWG, Protocol.MASQUE -> url(
            if (c.protocol == Protocol.MASQUE) "masque" else "wireguard", enc(c.secretKey), c, buildList {
                if (c.peerPublicKey.isNotEmpty()) add("publickey" to c.peerPublicKey)
                c.preSharedKey?.let { add("presharedkey" to it) }
                if (c.localAddresses.isNotEmpty()) add("address" to c.localAddresses.joinToString(","))
                if (c.allowedIps.isNotEmpty()) add("allowedips" to c.allowedIps.joinToString(","))
                c.reserved?.let { add("reserved" to it) }
                c.wireguardMtu?.let { add("mtu" to it.toString()) }
                c.wireguardKeepalive?.let { add("keepalive" to it.toString()) }
                c.username?.let { add("username" to it) }
                // The password goes in the query because the user part already holds the private
                // key.
                if (c.userId.isNotEmpty()) add("password" to c.userId)
                if (c.protocol == Protocol.MASQUE) {
                    addAll(tlsParams(c, defaultSecurity = "tls").filter { it.first != "security" })
                    // MASQUE's default network is "masque", so type is written only when the
                    // network differs from it.
                    addAll(transportParams(c.transport, defaultNetwork = "masque"))
                } else {
                    // WireGuard and AmneziaWG write no transport keys apart from fm.
                    c.transport.finalMask?.let { add("fm" to it) }
                }
            })
        Protocol.SOCKS, Protocol.HTTP -> {
            // HTTP with TLS uses the https scheme instead of a security key.
            val https = c.protocol == Protocol.HTTP && c.tls.security == "tls"
            // The user part is empty only with neither username nor password; otherwise both
            // halves are encoded and joined, so a bare password "pw" gives ":pw".
            val user = if (c.username == null && c.userId.isEmpty()) "" else "${enc(c.username.orEmpty())}:${enc(c.userId)}"
            url(if (c.protocol == Protocol.SOCKS) "socks" else if (https) "https" else "http", user, c, buildList {
                // For https the security key is dropped because the scheme already states TLS;
                // socks and plain http write it when it is not "none".
                addAll(tlsParams(c, defaultSecurity = if (https) "tls" else "none").filter { !https || it.first != "security" })
                addAll(transportParams(c.transport))
            })
        }
    }

    private fun url(scheme: String, user: String, c: ServerConfig, params: List<Pair<String, String>>): String {
        // A colon marks an IPv6 literal, which is bracketed unless it already is, so "2001:db8::1"
        // becomes "[2001:db8::1]" and the port colon stays apart.
        val host = if (':' in c.address && !c.address.startsWith("[")) "[${c.address}]" else c.address
        // These shared keys always follow the protocol's own keys.
        val all = params + listOfNotNull(
            c.pinnedCertSha256?.let { "pcs" to it },
            c.core.takeIf { it.isNotEmpty() }?.let { "core" to it },
            if (c.isWarp) "warp" to "1" else null,
        )
        // Keys are written as they stand; only values are percent-encoded.
        val query = all.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        return buildString {
            append(scheme).append("://")
            if (user.isNotEmpty()) append(user).append('@')
            append(host).append(':').append(c.port)
            if (query.isNotEmpty()) append('?').append(query)
            if (c.remark.isNotEmpty()) append('#').append(enc(c.remark))
        }
    }

    /** TLS keys; security is written unless it equals [defaultSecurity] ("" counts as "none"). */
    private fun tlsParams(c: ServerConfig, defaultSecurity: String): List<Pair<String, String>> = buildList {
        val t = c.tls
        // An empty security counts as "none", so it matches the "none" default and writes nothing.
        val sec = t.security.ifEmpty { "none" }
        if (sec != defaultSecurity) add("security" to sec)
        t.sni?.let { add("sni" to it) }
        t.fingerprint?.let { add("fp" to it) }
        t.alpn?.let { add("alpn" to it) }
        if (t.allowInsecure) add("allowInsecure" to "1")
        t.echConfigList?.let { add("ech" to it) }
        t.cipherSuites?.let { add("cs" to it) }
        t.verifyPeerCertByName?.let { add("vcn" to it) }
        t.publicKey?.let { add("pbk" to it) }
        t.shortId?.let { add("sid" to it) }
        t.spiderX?.let { add("spx" to it) }
    }

    private fun transportParams(t: TransportConfig, defaultNetwork: String = "tcp"): List<Pair<String, String>> = buildList {
        // type is written only when the network differs from the default, "tcp" unless a caller
        // passes another.
        if (t.network != defaultNetwork) add("type" to t.network)
        t.headerType?.let { add("headerType" to it) }
        t.host?.let { add("host" to it) }
        t.path?.let { add("path" to it) }
        t.serviceName?.let { add("serviceName" to it) }
        t.authority?.let { add("authority" to it) }
        t.mode?.let { add("mode" to it) }
        t.finalMask?.let { add("fm" to it) }
        t.headers?.let { add("headers" to it) }
    }

    private fun vmess(c: ServerConfig): String {
        val t = c.transport
        // For gRPC the vmess type field carries the mode and path carries the service name;
        // otherwise type is the header type and path the path.
        val grpc = t.network == "grpc"
        val obj = buildJsonObject {
            put("v", "2")
            put("ps", c.remark)
            put("add", c.address)
            put("port", c.port.toString())
            put("id", c.userId)
            // aid is fixed at "0".
            put("aid", "0")
            put("scy", c.vmessSecurity)
            put("net", t.network)
            put("type", if (grpc) t.mode ?: "none" else t.headerType ?: "none")
            t.host?.let { put("host", it) }
            (if (grpc) t.serviceName else t.path)?.let { put("path", it) }
            if (!grpc) t.mode?.let { put("mode", it) }
            t.authority?.let { put("authority", it) }
            // tls is written even when empty, unlike the optional keys after it.
            put("tls", c.tls.security)
            c.tls.sni?.let { put("sni", it) }
            c.tls.alpn?.let { put("alpn", it) }
            c.tls.fingerprint?.let { put("fp", it) }
            if (c.tls.allowInsecure) put("allowInsecure", "1")
            c.tls.echConfigList?.let { put("ech", it) }
            c.tls.cipherSuites?.let { put("cs", it) }
            c.tls.verifyPeerCertByName?.let { put("vcn", it) }
            c.tls.publicKey?.let { put("pbk", it) }
            c.tls.shortId?.let { put("sid", it) }
            c.tls.spiderX?.let { put("spx", it) }
            t.finalMask?.let { put("fm", it) }
            if (c.core.isNotEmpty()) put("core", c.core)
        }
        // Standard base64 with padding, unlike the URL-safe unpadded encoder used for Shadowsocks.
        return "vmess://" + Base64.getEncoder().encodeToString(obj.toString().encodeToByteArray())
    }
}
