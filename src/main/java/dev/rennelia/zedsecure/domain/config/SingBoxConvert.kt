/*
 * Decides whether a ServerConfig can run under sing-box and, if it can, renders it as a sing-box
 * JSON object. problems() walks the protocol, TLS and transport settings and collects every
 * Blocker it finds. outbound() calls problems() first and throws unless the list is empty, so its
 * branches can assume that values such as the Shadowsocks method, WireGuard prefixes and port
 * ranges already parse. outbound() dispatches on the protocol and hands the shared pieces to the
 * head, tls, transport, pins and ech builder extensions, and fragment() wraps the result in an
 * endpoints or outbounds array. The parsing helpers (mbpsOf, portRangesOf, prefixOf, reservedOf,
 * pinsOf, shadowsocksPlugin) serve both validation and rendering, so any change to one must keep
 * both sides in agreement.
 */
package dev.rennelia.zedsecure.domain.config

import dev.rennelia.zedsecure.platform.hasAesGcmHardware
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Renders a [ServerConfig] as a sing-box outbound (or endpoint) object.
 *
 * [problems] lists exactly what this module cannot render, and [outbound]
 * throws instead of emitting json while [problems] is non-empty, so a config
 * either converts fully or not at all.
 */
object SingBoxConvert {

  /** Checks whether sing-box can run [s]: true when [problems] finds nothing. */
  fun canRun(s: ServerConfig): Boolean = problems(s).isEmpty()

  /**
   * One reason sing-box cannot run a server, with an optional detail such as
   * the offending value.
   */
  data class Problem(
    val blocker: Blocker,
    val detail: String = ""
  )

  /**
   * Kinds of blocker that problems() reports; outbound() puts only these names into its exception
   * text, and any detail stays in the Problem.
   */
  enum class Blocker {
    Protocol,
    Transport,
    TcpHeader,
    VlessEncryption,
    Flow,
    FinalMask,
    PinnedCert,
    VerifyName,
    Reality,
    Fingerprint,
    Cipher,
    SocksTls,
    GrpcMode,
    GrpcAuthority,
    ShadowsocksTransport,
    /** Bandwidth values that cannot be read as Mbps. */
    Bandwidth,
    Address,
    Reserved
  }

  /** uTLS fingerprint names accepted for sing-box. */
  val FINGERPRINTS = setOf(
    "chrome", "firefox", "edge", "safari", "360", "qq", "ios", "android", "random", "randomized"
  )

  /**
   * Maps a share's fingerprint name onto FINGERPRINTS, or returns null for blank or unknown names.
   * Matching trims and lowercases first. A name with a hello prefix is accepted when the rest
   * starts with a known name, so "HelloChrome_Auto" becomes "chrome" and "HelloIOS_11_1" becomes
   * "ios".
   */
  private fun singBoxFingerprint(raw: String?): String? {
    val fp = raw?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
    if (fp.isEmpty()) return null
    if (fp in FINGERPRINTS) return fp
    if (!fp.startsWith("hello")) return null
    return FINGERPRINTS.firstOrNull { fp.removePrefix("hello").startsWith(it) }
  }

  /**
   * Collects every reason sing-box cannot run s; an empty list means outbound() will render it.
   * The protocol and WARP refusal returns at once because nothing else matters then. Every other
   * check appends and continues, so one call reports all blockers together. Security and network
   * are compared lowercased, so "TLS" and "WS" match their lowercase forms.
   */
  fun problems(s: ServerConfig): List<Problem> {
    val out = mutableListOf<Problem>()
    // WARP and protocols not shared with sing-box are refused outright.
    if (!s.protocol.sharedWithSingBox || s.isWarp) {
      out.add(Problem(Blocker.Protocol, if (s.isWarp) "WARP" else s.protocol.label))
      return out
    }
    val sec = s.tls.security.lowercase(java.util.Locale.ROOT)
    val net = s.transport.network.lowercase(java.util.Locale.ROOT)
    // Any non-blank final mask is a blocker, whatever its content.
    if (!s.transport.finalMask.isNullOrBlank()) out.add(Problem(Blocker.FinalMask))
    // pinsOf returns null only for a malformed pin; an absent or blank pin list gives an empty
    // list and passes.
    if (!s.pinnedCertSha256.isNullOrBlank() && pinsOf(s) == null) out.add(
      Problem(
        Blocker.PinnedCert
      )
    )
    // A verify-by-name value is tolerated only when it equals the name the handshake already uses
    // (SNI, then Host, then address), because the rendered TLS block has no separate field for it.
    s.tls.verifyPeerCertByName?.trim()?.takeIf { it.isNotEmpty() }
      ?.let { vcn -> if (vcn != effectiveServerName(s)) out.add(Problem(Blocker.VerifyName)) }
    // REALITY always blocks, so tls() only has to handle plain "tls".
    if (sec == "reality") out.add(Problem(Blocker.Reality))
    // Only fingerprints that map onto the sing-box uTLS set are accepted.
    if (sec == "tls" || sec == "reality") s.tls.fingerprint?.trim()?.lowercase(java.util.Locale.ROOT)
      ?.takeIf { it.isNotEmpty() }?.let { fp ->
        if (singBoxFingerprint(fp) == null) out.add(Problem(Blocker.Fingerprint, s.tls.fingerprint.orEmpty()))
      }
    when (s.protocol) {
      Protocol.VLESS -> {
        // An empty encryption or "none" is accepted; any other value blocks VLESS.
        val enc = s.encryption.trim().lowercase(java.util.Locale.ROOT)
        if (enc.isNotEmpty() && enc != "none") out.add(
          Problem(
            Blocker.VlessEncryption
          )
        )
        // Flow must be blank or one of VISION_FLOWS, and outbound() writes both vision variants as
        // plain xtls-rprx-vision.
        val flow = s.flow?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
        if (flow.isNotEmpty() && flow !in VISION_FLOWS) out.add(Problem(Blocker.Flow, s.flow.orEmpty()))
      }
      // Only methods in SS_METHODS are rendered; an empty method means aes-256-gcm.
      Protocol.SHADOWSOCKS -> {
        val m = s.shadowsocksMethod?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
          .ifEmpty { "aes-256-gcm" }
        // The method is checked against the map's keys, so the getValue call in outbound() cannot
        // miss.
        if (m !in SS_METHODS) out.add(
          Problem(
            Blocker.Cipher,
            s.shadowsocksMethod.orEmpty()
          )
        )
        // shadowsocksPlugin returns null for any transport it cannot express as a plugin, and
        // outbound() calls it again, so the check and the output come from one function.
        if (shadowsocksPlugin(s) == null) out.add(
          Problem(
            Blocker.ShadowsocksTransport,
            net.uppercase(java.util.Locale.ROOT)
          )
        )
      }
      // SOCKS is rendered without TLS; the HTTP proxy outbound renders TLS.
      Protocol.SOCKS -> {
        // Any non-empty security value blocks SOCKS, not only "tls".
        if (sec.isNotEmpty()) out.add(Problem(Blocker.SocksTls))
        if (net !in setOf("tcp", "raw")) out.add(Problem(Blocker.Transport, net.uppercase(java.util.Locale.ROOT)))
      }
      Protocol.HTTP -> {
        if (net !in setOf("tcp", "raw")) out.add(Problem(Blocker.Transport, net.uppercase(java.util.Locale.ROOT)))
        // An HTTP header camouflage on TCP is not rendered for the HTTP proxy.
        if (s.transport.headerType == "http") out.add(Problem(Blocker.TcpHeader))
      }
      // Each non-blank bandwidth string must be readable by mbpsOf; blank values are simply left
      // out of the output.
      Protocol.HYSTERIA -> {
        listOfNotNull(
          s.bandwidthUp,
          s.bandwidthDown
        ).filter { it.isNotBlank() }.forEach { b ->
          if (mbpsOf(b) == null) out.add(Problem(Blocker.Bandwidth, b))
        }
        // Port hopping must parse into `<from>:<to>` ranges.
        s.portHopping?.takeIf { it.isNotBlank() }?.let { spec ->
          if (portRangesOf(spec) == null) out.add(Problem(Blocker.Transport, spec))
        }
      }
      // Every local address and allowed IP must parse with prefixOf; this is what lets outbound()
      // apply !! to its result.
      Protocol.WIREGUARD -> {
        (s.localAddresses + s.allowedIps).forEach { a ->
          if (prefixOf(a) == null) out.add(Problem(Blocker.Address, a))
        }
        // A non-blank reserved value must decode to exactly three bytes through reservedOf.
        s.reserved?.takeIf { it.isNotBlank() }?.let { r ->
          if (reservedOf(r) == null) out.add(Problem(Blocker.Reserved, r))
        }
      }
      else -> Unit
    }
    // The stream protocols share the transport checks below; every other protocol was fully
    // handled by the when above.
    if (s.protocol == Protocol.VLESS || s.protocol == Protocol.VMESS ||
      s.protocol == Protocol.TROJAN
    ) {
      if (net !in STREAM_NETWORKS) {
        out.add(
          Problem(
            Blocker.Transport,
            net.uppercase(java.util.Locale.ROOT)
          )
        )
      } else {
        // TCP with an HTTP header type is refused here too, because transport() renders no block
        // for tcp or raw.
        if ((net == "tcp" || net == "raw") && s.transport.headerType == "http") out.add(Problem(Blocker.TcpHeader))
        // gRPC multi mode and a service name given as a raw path are not rendered.
        if (net == "grpc") {
          val mode = s.transport.mode?.trim()?.lowercase(java.util.Locale.ROOT)
          val service = s.transport.serviceName.orEmpty()
          if (mode == "multi" || service.startsWith("/")) out.add(Problem(Blocker.GrpcMode))
          // An explicit gRPC authority is allowed only when it equals the effective server name or
          // the raw address, since the gRPC transport block carries only service_name.
          s.transport.authority?.trim()?.takeIf { it.isNotEmpty() }?.let { authority ->
            if (authority != effectiveServerName(s) && authority != s.address) {
              out.add(Problem(Blocker.GrpcAuthority))
            }
          }
        }
      }
    }
    return out
  }

  /** Outbound tag: the trimmed remark, or `address:port` when the remark is blank. */
  fun tagOf(s: ServerConfig): String = s.remark.trim().ifEmpty { "${s.address}:${s.port}" }

  /** sing-box endpoint type (top-level "endpoints" array) rather than an outbound. */
  fun isEndpoint(s: ServerConfig): Boolean = s.protocol == Protocol.WIREGUARD ||
    s.protocol == Protocol.MASQUE

  /**
   * The outbound for [s] as one json document, placed under "endpoints" for
   * endpoint types and under "outbounds" otherwise.
   */
  fun fragment(s: ServerConfig, tag: String = tagOf(s)): String {
    // outbound throws IllegalArgumentException while problems remain, and fragment lets that
    // exception propagate rather than returning partial json.
    val ob = outbound(s, tag)
    return SingBoxJson.encode(buildJsonObject {
      putJsonArray(if (isEndpoint(s)) "endpoints" else "outbounds") { add(ob) }
    })
  }

  /**
   * The sing-box proxy object for [s]. Throws [IllegalArgumentException] when
   * [problems] reports anything, so a partial config is never emitted.
   */
  fun outbound(s: ServerConfig, tag: String = tagOf(s)): JsonObject {
    // Validation runs on every call, so the branches below rely on the values problems() already
    // checked instead of checking them again.
    val blockers = problems(s)
    if (blockers.isNotEmpty()) {
      throw IllegalArgumentException(
        "sing-box cannot run this server: ${blockers.joinToString { it.blocker.name }}"
      )
    }
    return when (s.protocol) {
      Protocol.VLESS -> buildJsonObject {
        head("vless", tag, s)
        put("uuid", s.userId)
        // Either vision variant, including the udp443 one, is written as xtls-rprx-vision; any
        // other flow never gets here.
        s.flow?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf { it in VISION_FLOWS }?.let {
          put("flow", "xtls-rprx-vision")
        }
        // tls and transport add nothing when security is not "tls" or the network is tcp or raw.
        tls(s)
        transport(s)
      }

      Protocol.SHADOWSOCKS -> buildJsonObject {
        head("shadowsocks", tag, s)
        val m = s.shadowsocksMethod?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
          .ifEmpty { "aes-256-gcm" }
        // getValue cannot fail because problems() checked the same key with the same aes-256-gcm
        // default; e.g. "chacha20-poly1305" is written as "chacha20-ietf-poly1305".
        put("method", SS_METHODS.getValue(m))
        put("password", s.userId)
        // Plain TCP gets the empty pair from shadowsocksPlugin and therefore no plugin fields.
        shadowsocksPlugin(s)?.takeIf { it.first.isNotEmpty() }?.let { (name, opts) ->
          put("plugin", name)
          put("plugin_opts", opts)
        }
      }

      Protocol.SOCKS -> buildJsonObject {
        head("socks", tag, s)
        // Always SOCKS version 5; as in the other protocols, the password comes from userId.
        put("version", "5")
        if (!s.username.isNullOrBlank()) put("username", s.username)
        if (!s.userId.isNullOrBlank()) put("password", s.userId)
      }

      Protocol.HTTP -> buildJsonObject {
        head("http", tag, s)
        if (!s.username.isNullOrBlank()) put("username", s.username)
        if (!s.userId.isNullOrBlank()) put("password", s.userId)
        // Extra request headers, filtered the same way as for Xray.
        XrayJsonBuilder.masqueHeaders(s.transport.headers)?.let { headers ->
          putJsonObject("headers") { headers.forEach { (k, v) -> put(k, v) } }
        }
        // problems() has kept HTTP to tcp or raw, so only the TLS block can follow, and only when
        // security is "tls".
        tls(s)
      }

      Protocol.HYSTERIA -> buildJsonObject {
        // Rendered as hysteria2, whose TLS block is always enabled whatever the security field
        // says.
        head("hysteria2", tag, s)
        // portRangesOf already succeeded in problems(), so orEmpty never drops ranges here;
        // "20000-30000" is written as "20000:30000".
        s.portHopping?.takeIf { it.isNotBlank() }?.let { spec ->
          putJsonArray("server_ports") { portRangesOf(spec).orEmpty().forEach { add(it) } }
          // A `min-max` interval becomes hop_interval and hop_interval_max.
          val raw = XrayJsonBuilder.hopIntervalOf(s.hopInterval)
          // A returned value with a dash, e.g. "10-30", gives hop_interval "10s" and
          // hop_interval_max "30s"; a single "30" gives only hop_interval "30s".
          if (raw.contains('-')) {
            put("hop_interval", "${raw.substringBefore('-')}s")
            put("hop_interval_max", "${raw.substringAfter('-')}s")
          } else {
            put("hop_interval", "${raw}s")
          }
        }
        // mbpsOf rounds to whole Mbps, so "100 Mbps" gives 100 and "1.5g" gives 1500.
        s.bandwidthUp?.takeIf { it.isNotBlank() }?.let { o ->
          mbpsOf(o)?.let { put("up_mbps", it) }
        }
        s.bandwidthDown?.takeIf { it.isNotBlank() }?.let { d ->
          mbpsOf(d)?.let { put("down_mbps", it) }
        }
        s.obfsPassword?.takeIf { it.isNotBlank() }?.let { pw ->
          putJsonObject("obfs") {
            put("type", "salamander")
            put("password", pw)
          }
        }
        // The password is secretKey, or userId when secretKey is blank; nothing is written when
        // both are blank.
        s.secretKey.ifBlank { s.userId }.takeIf { it.isNotBlank() }?.let { put("password", it) }
        // Hysteria's TLS uses the SNI only, never the Host header, and carries no uTLS or cipher
        // suites.
        putJsonObject("tls") {
          put("enabled", true)
          s.tls.sni?.trim()?.takeIf { it.isNotEmpty() }?.let { put("server_name", it) }
          if (s.tls.allowInsecure) put("insecure", true)
          alpnOf(s)?.let { names ->
            putJsonArray("alpn") { names.forEach { add(it) } }
          }
          pins(s)
          ech(s)
        }
      }

      // WireGuard is an endpoint, so it skips head() and describes its server inside the peers
      // array instead.
      Protocol.WIREGUARD -> buildJsonObject {
        put("type", "wireguard")
        put("tag", tag)
        // MTU falls back to 1280 when the config leaves it unset.
        put("mtu", s.wireguardMtu ?: 1280)
        putJsonArray("address") {
          s.localAddresses.ifEmpty { listOf("172.16.0.2/32") }.forEach { a ->
            add(prefixOf(a)!!)
          }
        }
        put("private_key", s.secretKey.trim())
        putJsonArray("peers") {
          addJsonObject {
            put("address", s.address)
            put("port", s.port)
            put("public_key", s.peerPublicKey.trim())
            s.preSharedKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("pre_shared_key", it) }
            putJsonArray("allowed_ips") {
              // With no allowed IPs, all IPv4 and IPv6 traffic goes to the peer.
              s.allowedIps.ifEmpty { listOf("0.0.0.0/0", "::/0") }.forEach { a ->
                add(prefixOf(a)!!)
              }
            }
            // Keepalive is written only for positive values; zero or null leaves it out.
            s.wireguardKeepalive?.takeIf { it > 0 }?.let { put("persistent_keepalive_interval", it) }
            // Reserved bytes that are all zero are omitted, the same as having none.
            s.reserved?.takeIf { it.isNotBlank() }?.let { r ->
              reservedOf(r)?.takeIf { it.any { b -> b != 0 } }?.let { bytes ->
                putJsonArray("reserved") { bytes.forEach { add(it) } }
              }
            }
          }
        }
      }

      Protocol.VMESS -> buildJsonObject {
        head("vmess", tag, s)
        put("uuid", s.userId)
        // vmessCipherOf keeps aes-128-gcm or chacha20-poly1305 from the share and replaces any
        // other value, such as "auto", with a choice based on hasAesGcmHardware().
        put("security", vmessCipherOf(s.vmessSecurity))
        put("global_padding", true)
        tls(s)
        transport(s)
      }

      Protocol.TROJAN -> buildJsonObject {
        head("trojan", tag, s)
        put("password", s.userId)
        tls(s)
        transport(s)
      }

      // Refused by problems() before this point.
      Protocol.AMNEZIAWG -> error("unreachable")

      // MASQUE client endpoint; ALPN h2 selects version 2, anything else version 3.
      Protocol.MASQUE -> buildJsonObject {
        // MASQUE also goes under endpoints and, like WireGuard, writes its own type and tag
        // instead of calling head().
        put("type", "masque-client")
        put("tag", tag)
        put("server", s.address)
        put("server_port", s.port)
        if (!s.username.isNullOrBlank()) put("username", s.username)
        if (!s.userId.isNullOrBlank()) put("password", s.userId)
        // The first h2 or h3 in the ALPN list decides. "h3,h2" gives version 3, "http/1.1,h2"
        // gives 2, and no ALPN gives 3.
        val isH2 = alpnOf(s)?.firstOrNull { it == "h3" || it == "h2" } == "h2"
        put("version", if (isH2) 2 else 3)
        s.transport.path?.trim()?.takeIf { it.isNotEmpty() }?.let { put("path", it) }
        XrayJsonBuilder.masqueHeaders(s.transport.headers)?.let { headers ->
          putJsonObject("headers") { headers.forEach { (k, v) -> put(k, v) } }
        }
        putJsonObject("tls") {
          put("enabled", true)
          // server_name falls back to the transport Host when no SNI is set.
          (s.tls.sni?.trim()?.takeIf { it.isNotEmpty() } ?: hostHeaderOf(s))?.let {
            put("server_name", it)
          }
          if (s.tls.allowInsecure) put("insecure", true)
          pins(s)
          // uTLS is only added for the h2 variant.
          if (isH2) {
            putJsonObject("utls") {
              put("enabled", true)
              // Known fingerprint from the share, chrome otherwise.
              put(
                "fingerprint",
                singBoxFingerprint(s.tls.fingerprint)
                  ?: "chrome"
              )
            }
          }
        }
      }
    }
  }

  /**
   * Writes the four fields every client outbound shares; the endpoint types set type and tag
   * themselves.
   */
  private fun JsonObjectBuilder.head(type: String, tag: String, s: ServerConfig) {
    put("type", type)
    put("tag", tag)
    put("server", s.address)
    put("server_port", s.port)
  }

  /** First entry of the transport Host list, trimmed, or null when absent or empty. */
  private fun hostHeaderOf(s: ServerConfig): String? = s.transport.host
    ?.split(",")?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

  /**
   * The name the TLS handshake presents: the trimmed SNI if set, else the first Host entry, else
   * the address. problems() uses it to decide whether verify-name and gRPC authority values add
   * nothing new.
   */
  private fun effectiveServerName(s: ServerConfig): String {
    val sni = s.tls.sni?.trim()?.takeIf { it.isNotEmpty() }
    if (sni != null) return sni
    // Hysteria ignores the Host header and falls back to the address.
    val host =
      if (s.protocol == Protocol.HYSTERIA) null else hostHeaderOf(s)
    return host ?: s.address
  }

  // The ALPN names the share lists, or null when there are none.
  private fun alpnOf(s: ServerConfig): List<String>? = s.tls.alpn
    ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }

  /**
   * Only security "tls" produces a block; empty security writes nothing, and REALITY was refused
   * before this point. The server name falls back from SNI to the first Host entry, and uTLS is
   * always enabled.
   */
  private fun JsonObjectBuilder.tls(s: ServerConfig) {
    if (s.tls.security.lowercase(java.util.Locale.ROOT) != "tls") return
    putJsonObject("tls") {
      put("enabled", true)
      (s.tls.sni?.trim()?.takeIf { it.isNotEmpty() } ?: hostHeaderOf(s))?.let {
        put("server_name", it)
      }
      if (s.tls.allowInsecure) put("insecure", true)
      alpnOf(s)?.let { names ->
        putJsonArray("alpn") { names.forEach { add(it) } }
      }
      pins(s)
      // Cipher suites separated by `:` or `,` become the cipher_suites array.
      s.tls.cipherSuites?.let { raw ->
        raw.split(':', ',').map { it.trim() }.filter { it.isNotEmpty() }
          .takeIf { it.isNotEmpty() }
          ?.let { suites -> putJsonArray("cipher_suites") { suites.forEach { add(it) } } }
      }
      ech(s)
      putJsonObject("utls") {
        put("enabled", true)
        // Known fingerprint from the share, chrome when none is set.
        put("fingerprint", singBoxFingerprint(s.tls.fingerprint) ?: "chrome")
      }
    }
  }

  /**
   * The VMess ciphers that vmessCipherOf passes through unchanged.
   */
  private val VMESS_CIPHERS = setOf("aes-128-gcm", "chacha20-poly1305")

  /**
   * The share's VMess cipher when supported; otherwise AES-GCM on CPUs with
   * AES-GCM hardware and ChaCha20 elsewhere.
   */
  private fun vmessCipherOf(requested: String): String =
    requested.trim().lowercase(java.util.Locale.ROOT).takeIf { it in VMESS_CIPHERS }
      ?: if (hasAesGcmHardware()) "aes-128-gcm" else "chacha20-poly1305"

  /**
   * Writes nothing when the list is blank. A value that fails the inline check still gets ech
   * enabled, only without a config array.
   */
  private fun JsonObjectBuilder.ech(s: ServerConfig) {
    val raw = s.tls.echConfigList?.trim()?.takeIf { it.isNotEmpty() } ?: return
    putJsonObject("ech") {
      put("enabled", true)
      // An inline config list is wrapped in the ECH CONFIGS markers; values
      // that look like URLs or host names are not emitted as config.
      if (!raw.contains("://") && raw.none { it == '.' || it == ':' }) {
        putJsonArray("config") {
          add("-----BEGIN ECH CONFIGS-----")
          add(raw)
          add("-----END ECH CONFIGS-----")
        }
      }
    }
  }

  /**
   * Strips the `ed` early-data parameter from a websocket path, returning the
   * path without it plus the parsed value. Other query parameters are kept,
   * so `?ed=N&x=1` becomes `?x=1`.
   */
  private fun splitEarlyData(path: String): Pair<String, Int?> {
    // "/ws?ed=2048" returns "/ws" and 2048, "/ws?ed=2048&x=1" returns "/ws?x=1" and 2048, and a
    // path with no query comes back unchanged with null.
    val query = path.substringAfter('?', "")
    if (query.isEmpty()) return path to null
    val params = query.split('&').filter { it.isNotEmpty() }
    // Only the first ed parameter supplies the value, but every ed parameter is removed; a
    // non-numeric value gives null and is still stripped.
    val ed = params.firstOrNull { it.substringBefore('=') == "ed" }
      ?.substringAfter('=', "")?.toIntOrNull()
    val rest = params.filter { it.substringBefore('=') != "ed" }
    val base = path.substringBefore('?')
    val plain = if (rest.isEmpty()) base else "$base?${rest.joinToString("&")}"
    return plain to ed
  }

  /**
   * Adds a transport block for each stream network accepted in STREAM_NETWORKS except tcp and raw.
   * An empty path becomes "/", and the host is the first Host entry.
   */
  private fun JsonObjectBuilder.transport(s: ServerConfig) {
    val host = hostHeaderOf(s)
    val path = s.transport.path?.takeIf { it.isNotBlank() } ?: "/"
    when (s.transport.network.lowercase(java.util.Locale.ROOT)) {
      // httpupgrade takes a `host` field instead of a headers map, and no early data.
      "httpupgrade" -> putJsonObject("transport") {
        put("type", "httpupgrade")
        if (host != null) put("host", host)
        put("path", splitEarlyData(path).first)
      }
      "websocket", "ws" -> putJsonObject("transport") {
        val (plainPath, earlyData) = splitEarlyData(path)
        put("type", "ws")
        put("path", plainPath)
        if (host != null) putJsonObject("headers") { put("Host", host) }
        // Early data is configured only for positive values; ed=0 just strips the parameter from
        // the path.
        if (earlyData != null && earlyData > 0) {
          put("max_early_data", earlyData)
          put("early_data_header_name", "Sec-WebSocket-Protocol")
        }
      }
      "grpc" -> putJsonObject("transport") {
        put("type", "grpc")
        // A null service name is written as an empty string; names starting with a slash were
        // refused in problems().
        put("service_name", s.transport.serviceName ?: "")
      }
      else -> Unit // tcp
    }
  }

  /**
   * Certificate pins as base64 of the raw SHA-256 bytes for sing-box
   * `certificate_sha256`. Each comma-separated pin must be 64 hex digits,
   * optionally colon-separated; an empty list means no pins, null means a
   * malformed pin.
   */
  private fun pinsOf(s: ServerConfig): List<String>? {
    // Once colons are removed, each pin must be exactly 64 hex digits; these become 32 bytes and
    // then a 44-character base64 string.
    val raw = s.pinnedCertSha256?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
    val tokens = raw.split(",").map { it.trim().replace(":", "") }.filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return emptyList()
    return tokens.map { hex ->
      if (hex.length != 64 || !hex.all { it.isDigit() || (it.lowercaseChar() in 'a'..'f') }) return null
      java.util.Base64.getEncoder()
        .encodeToString(ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }
  }

  /**
   * Writes nothing for an empty list; a null list never reaches rendering because problems()
   * refuses it.
   */
  private fun JsonObjectBuilder.pins(s: ServerConfig) {
    pinsOf(s)?.takeIf { it.isNotEmpty() }?.let { hashes ->
      putJsonArray("certificate_sha256") { hashes.forEach { add(it) } }
    }
  }

  /** Shadowsocks method map: AEAD only (config -> emitted wire value). */
  private val SS_METHODS = mapOf(
    "aes-128-gcm" to "aes-128-gcm",
    "aes-256-gcm" to "aes-256-gcm",
    "chacha20-poly1305" to "chacha20-ietf-poly1305",
    "chacha20-ietf-poly1305" to "chacha20-ietf-poly1305",
    "xchacha20-poly1305" to "xchacha20-ietf-poly1305",
    "xchacha20-ietf-poly1305" to "xchacha20-ietf-poly1305",
    // Shadowsocks 2022 methods.
    "2022-blake3-aes-128-gcm" to "2022-blake3-aes-128-gcm",
    "2022-blake3-aes-256-gcm" to "2022-blake3-aes-256-gcm",
    "2022-blake3-chacha20-poly1305" to "2022-blake3-chacha20-poly1305"
  )

  /**
   * sing-box Shadowsocks plugin and options for the config's transport:
   *
   * - ws / websocket: v2ray-plugin in websocket mode with mux=0, plus `tls`
   *   only for a plain TLS setup (no fingerprint, ALPN other than http/1.1,
   *   insecure flag, ECH or cipher suites, and SNI equal to the host).
   * - tcp / raw without security: obfs-local http for an http header, or an
   *   empty pair when no plugin is needed.
   *
   * Null = this core cannot; problems() names it (ShadowsocksTransport).
   */
  private fun shadowsocksPlugin(s: ServerConfig): Pair<String, String>? {
    // Shared by problems() and outbound(): a null result blocks the config, and a non-null result
    // is what gets rendered.
    val sec = s.tls.security.lowercase(java.util.Locale.ROOT)
    val net = s.transport.network.lowercase(java.util.Locale.ROOT)
    if (sec == "reality") return null
    // The plugin host is the first Host entry, else the server address.
    val transportHost = s.transport.host?.split(",")?.firstOrNull()?.trim()
      ?.takeIf { it.isNotEmpty() } ?: s.address
    when (net) {
      "websocket", "ws" -> {}
      "raw", "tcp" -> {
        // TCP with any security cannot be expressed as a plugin.
        if (sec.isNotEmpty()) return null
        if (s.transport.headerType == "http") {
          return "obfs-local" to sip003(
            "obfs" to "http",
            "obfs-host" to transportHost
          )
        }
        // The empty pair means plain TCP needs no plugin, and outbound() writes no plugin fields
        // for an empty name.
        return "" to ""
      }
      else -> return null
    }
    val path = s.transport.path?.takeIf { it.isNotBlank() } ?: "/"
    // TLS adds the bare tls flag, giving for example mode=websocket;host=h;path=/ws;mux=0;tls.
    return if (sec == "tls") {
      val sni = s.tls.sni?.trim()?.takeIf { it.isNotEmpty() }
      // The SNI must be absent or equal to the plugin host, because the plugin options carry only
      // one host value.
      val sniOk = sni == null || sni == transportHost
      // Any TLS setting beyond the plain case cannot be passed to the plugin.
      val streamSafe = sniOk && s.tls.fingerprint.isNullOrBlank() &&
        (s.tls.alpn.isNullOrBlank() || s.tls.alpn?.trim() == "http/1.1") &&
        !s.tls.allowInsecure &&
        s.tls.echConfigList.isNullOrBlank() &&
        s.tls.cipherSuites.isNullOrBlank()
      if (!streamSafe) return null
      "v2ray-plugin" to sip003(
        "mode" to "websocket",
        "host" to transportHost,
        "path" to path,
        "mux" to "0",
        "tls" to null
      )
    } else {
      "v2ray-plugin" to sip003("mode" to "websocket", "host" to transportHost, "path" to path, "mux" to "0")
    }
  }

  /** SIP-003 option string: bare key for null values, otherwise `key=value` with `\`, `;` and `=` escaped. */
  private fun sip003(vararg pairs: Pair<String, String?>): String = pairs.joinToString(";") { (k, v) ->
    if (v == null) {
      // A null value emits the bare key, which is how the tls flag is written.
      k
    } else {
      // The backslash is escaped first so that the backslashes added for ; and = are not doubled;
      // path "/a;b" becomes path=/a\;b.
      k + "=" + v.replace(
        "\\",
        "\\\\"
      ).replace(";", "\\;").replace("=", "\\=")
    }
  }

  // Decimal units: k, g and t scale to Mbps; the result is at least 1.
  fun mbpsOf(value: String): Int? {
    // Spaces are removed first, so "100 Mbps" becomes "100mbps" and matches amount 100, prefix m
    // and suffix bps.
    val normalised = value.trim().lowercase(java.util.Locale.ROOT).replace(" ", "")
    // Accepts an optional k, m, g or t prefix and an optional bps, bit, bits or b suffix, then an
    // optional /s or ps; any other shape returns null.
    val match = Regex("^(\\d+(?:\\.\\d+)?)([kmgt]?)(?:bps|bit|bits|b)?(?:/s|ps)?$").find(normalised)
      ?: return null
    val amount = match.groupValues[1].toDoubleOrNull() ?: return null
    val mbps = when (match.groupValues[2]) {
      "g" -> amount * 1_000
      "k" -> amount / 1_000
      "t" -> amount * 1_000_000
      else -> amount
    }
    // rint rounds to the nearest value with ties going to even, then the result is raised to at
    // least 1, so "500k" gives 0.5, then 0, then 1; very large values saturate at Int.MAX_VALUE
    // through toInt.
    return java.lang.Math.rint(mbps).toInt().coerceAtLeast(1)
  }

  /**
   * Turns a comma-separated list of ports and ranges into from:to strings, or returns null if any
   * part is invalid. A range may use - or :, and a single port becomes a one-port range, so "443,
   * 8000-9000" gives "443:443" and "8000:9000". Ports must be in 1..65535 with from not above to,
   * and a part such as 1-2-3 is refused.
   */
  fun portRangesOf(spec: String): List<String>? {
    val parts = spec.replace(" ", "").split(',').filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    return parts.map { part ->
      val endpoints = part.split('-', ':')
      val first = endpoints.getOrNull(0)?.toIntOrNull() ?: return null
      val second = if (endpoints.size > 1) endpoints[1].toIntOrNull() else first
      if (second == null || first !in 1..65535 || second !in 1..65535 ||
        first > second || endpoints.size > 2
      ) {
        return null
      }
      "$first:$second"
    }
  }

  /**
   * Normalises an IP or CIDR string to address/prefix form, or returns null. Brackets are
   * stripped, and a missing prefix becomes /32 or /128. A prefix outside range, or a slash with no
   * number, fails. IPv6 is accepted with only hex digits, colons and dots and at least two colons;
   * IPv4 needs four octets each in 0..255. "[fd00::1]" gives "fd00::1/128".
   */
  fun prefixOf(address: String): String? {
    val value = address.trim().removePrefix("[").replace("]", "")
    if (value.isEmpty()) return null
    val host = value.substringBefore('/')
    val prefix = value.takeIf { '/' in it }?.substringAfter('/')?.toIntOrNull()
    val ipv6 = host.contains(':')
    if (ipv6) {
      val valid = host.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' } &&
        host.count { it == ':' } >= 2
      val max = 128
      if (!valid || ('/' in value && (prefix == null || prefix !in 0..max))) return null
      return "$host/${prefix ?: max}"
    }
    val octets = host.split('.')
    val validIp = octets.size == 4 && octets.all { part ->
      part.toIntOrNull()?.let { it in 0..255 } == true
    }
    val max = 32
    if (!validIp || ('/' in value && (prefix == null || prefix !in 0..max))) return null
    return "$host/${prefix ?: max}"
  }

  /**
   * Reads reserved bytes as three comma-separated decimals or as base64 decoding to exactly three
   * bytes; anything else returns null. Text with no comma and some non-digit, non-space character
   * is tried as standard base64, then URL-safe base64, and the bytes are returned unsigned. "1, 2,
   * 3" gives [1, 2, 3], while "1,2" or "256,0,0" gives null.
   */
  fun reservedOf(value: String): List<Int>? {
    val text = value.trim()
    val decoded = if (',' !in text && text.any { !it.isDigit() && !it.isWhitespace() }) {
      runCatching { kotlin.io.encoding.Base64.Default.decode(text) }.getOrNull()
        ?: runCatching { kotlin.io.encoding.Base64.UrlSafe.decode(text) }.getOrNull()
        ?: return null
    } else {
      null
    }
    if (decoded != null) return decoded.takeIf { it.size == 3 }?.map { it.toInt() and 0xff }
    val values = text.split(',').map { it.trim().toIntOrNull() ?: return null }
    return values.takeIf { it.size == 3 && it.all { v -> v in 0..255 } }
  }

  /**
   * The accepted VLESS flows; both are written as xtls-rprx-vision.
   */
  private val VISION_FLOWS = setOf("xtls-rprx-vision", "xtls-rprx-vision-udp443")
  /**
   * The networks accepted for VLESS, VMess and Trojan; transport() renders a block for every one
   * except tcp and raw.
   */
  private val STREAM_NETWORKS = setOf("tcp", "raw", "ws", "websocket", "httpupgrade", "grpc")
}
