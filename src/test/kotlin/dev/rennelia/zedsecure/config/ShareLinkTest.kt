/*
 * Every share-link scheme the app reads parses to a server, and ShareLink.build writes it back to a
 * link that parses to the same server; the sing-box-only kinds render to sing-box outbounds.
 */
package dev.rennelia.zedsecure.config

import dev.rennelia.zedsecure.domain.config.ConfigParser
import dev.rennelia.zedsecure.domain.config.Protocol
import dev.rennelia.zedsecure.domain.config.ShareLink
import dev.rennelia.zedsecure.domain.config.SingBoxLinks
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/**
 * Each map entry must parse to its protocol and come back equal after ShareLink.build and a second
 * parse. Later assertions pick entries by index, so the insertion order of links matters.
 */
class ShareLinkTest {

    /**
     * The vmess link is this JSON in base64. It covers ws transport with host, path, TLS, SNI,
     * ALPN and fingerprint.
     */
    private val vmessJson = """{"v":"2","ps":"vm ws","add":"vm.example.com","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","scy":"auto","net":"ws","type":"none","host":"cdn.example.com","path":"/ray?ed=2048","tls":"tls","sni":"cdn.example.com","alpn":"h2,http/1.1","fp":"chrome"}"""

    /**
     * Index order: 0 vless, 1 vmess, 2 trojan, 3 SIP002 shadowsocks (URL-safe base64 user part), 4
     * legacy shadowsocks (the whole "method:pw@host:port" in base64), 5–6 hysteria2 and hy2, 7–8
     * wireguard and wg, 9 base64 socks, 10 socks5, 11–12 http and https, 13 masque.
     */
    private val links = mapOf(
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@1.2.3.4:443?encryption=none&security=reality&sni=www.example.com&fp=chrome&pbk=abcDEF123&sid=6ba8&type=grpc&serviceName=gsvc&flow=xtls-rprx-vision#Reality%20%F0%9F%87%A9%F0%9F%87%AA" to Protocol.VLESS,
        "vmess://" + Base64.getEncoder().encodeToString(vmessJson.toByteArray()) to Protocol.VMESS,
        "trojan://p%40ss@[2001:db8::1]:8443?sni=t.example.com&type=ws&path=%2Fws&host=t.example.com#Trojan" to Protocol.TROJAN,
        "ss://" + Base64.getUrlEncoder().encodeToString("chacha20-ietf-poly1305:secret".toByteArray()) + "@5.6.7.8:8388#SS" to Protocol.SHADOWSOCKS,
        "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:pw@9.9.9.9:1234".toByteArray()) + "#Legacy" to Protocol.SHADOWSOCKS,
        "hysteria2://auth@hy.example.com:443?sni=hy.example.com&insecure=1&obfs=salamander&obfs-password=ob&mport=20000-30000&upmbps=100#Hy2" to Protocol.HYSTERIA,
        "hy2://auth@hy.example.com:443#Hy" to Protocol.HYSTERIA,
        "wireguard://cHJpdmF0ZWtleQ%3D%3D@wg.example.com:51820?publickey=cHVibGlj&address=10.0.0.2%2F32,fd00::2%2F128&reserved=1,2,3&mtu=1280#WG" to Protocol.WIREGUARD,
        "wg://a2V5@wg.example.com:51820?publickey=cHVi#WG2" to Protocol.WIREGUARD,
        "socks://" + Base64.getEncoder().encodeToString("user:pass".toByteArray()) + "@127.0.0.1:1080#Socks" to Protocol.SOCKS,
        "socks5://u:p@127.0.0.1:1080" to Protocol.SOCKS,
        "http://u:p@proxy.example.com:3128#Http" to Protocol.HTTP,
        "https://proxy.example.com:443?sni=proxy.example.com#Https" to Protocol.HTTP,
        "masque://a2V5@162.159.198.1:443?publickey=cGVlcg&address=172.16.0.2%2F32&sni=consumer-masque.cloudflareclient.com&alpn=h3#WARP" to Protocol.MASQUE,
    )

    @Test
    fun everySchemeParsesAndRoundTrips() {
        for ((link, protocol) in links) {
            val parsed = assertNotNull(ConfigParser.parse(link), link)
            assertEquals(protocol, parsed.protocol, link)
            // Parsing the rebuilt link and comparing it with the first parse fails for any field
            // that build drops or changes. The link itself is the failure message.
            val again = ConfigParser.parse(ShareLink.build(parsed))
            assertEquals(parsed, again, link)
        }
        val v = ConfigParser.parse(links.keys.first())!!
        // The percent-encoded fragment decodes as UTF-8 into a flag emoji.
        assertEquals("Reality 🇩🇪", v.remark)
        // A raw non-ASCII fragment is kept as it is, while its %20 still decodes to a space.
        assertEquals("🇩🇪 raw", ConfigParser.parse("trojan://pw@h.example.com:443#🇩🇪%20raw")!!.remark)
        assertEquals("reality", v.tls.security)
        assertEquals("gsvc", v.transport.serviceName)
        val t = ConfigParser.parse(links.keys.elementAt(2))!!
        // %40 in the trojan password decodes to @, and the IPv6 host loses its brackets.
        assertEquals("p@ss" to "2001:db8::1", t.userId to t.address)
        // This trojan link has no security parameter, yet it parses with tls.
        assertEquals("tls", t.tls.security)
        val legacy = ConfigParser.parse(links.keys.elementAt(4))!!
        assertEquals(Triple("aes-256-gcm", "pw", 1234), Triple(legacy.shadowsocksMethod, legacy.userId, legacy.port))
        val socks = ConfigParser.parse(links.keys.elementAt(9))!!
        // The base64 user part "user:pass" splits into username and userId, with the password held
        // in userId.
        assertEquals("user" to "pass", socks.username to socks.userId)
    }

    @Test
    fun subscriptionBodiesAndSingBoxKinds() {
        // The comment line and the "not a link" line are dropped, so the count equals the map
        // size.
        val plain = links.keys.joinToString("\n") + "\n# comment\nnot a link\n"
        assertEquals(links.size, ConfigParser.links(plain).size)
        // The same body in base64, wrapped every 76 chars with newlines, must give the same list,
        // so the line breaks must not stop decoding.
        val b64 = Base64.getEncoder().encodeToString(plain.toByteArray()).chunked(76).joinToString("\n")
        assertEquals(ConfigParser.links(plain), ConfigParser.links(b64))
        // A vless link without @host:port gives null.
        assertNull(ConfigParser.parse("vless://nohost"))

        val tuic = "tuic://uuid:pw@tuic.example.com:443?congestion_control=bbr&sni=tuic.example.com&alpn=h3#T"
        // ConfigParser rejects tuic, while SingBoxLinks still builds an outbound for it. Fields
        // are compared as JSON text, so string values keep their quotes.
        assertNull(ConfigParser.parse(tuic))
        val out = assertNotNull(SingBoxLinks.outbound(tuic, "proxy"))
        assertEquals("\"tuic\"", out["type"].toString())
        assertEquals("\"pw\"", out["password"].toString())
        // For these five schemes the check only requires a non-null outbound.
        for (l in listOf("anytls://pw@a.example.com:443", "hysteria://h.example.com:443?auth=x", "naive+https://u:p@n.example.com:443",
            "socks4a://u@s.example.com:1080", "snell://psk@sn.example.com:443?version=4")) {
            assertNotNull(SingBoxLinks.outbound(l, "proxy"), l)
        }
    }
}
