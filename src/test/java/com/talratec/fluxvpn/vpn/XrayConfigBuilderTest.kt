/*
 * Checks the JSON that XrayConfigBuilder produces from a route's link. The proxy helper reads the
 * first outbound and asserts that its tag is "proxy". Tests cover a vless link with WebSocket and
 * TLS, a WireGuard link through buildProbeConfig, and links the builder must reject with
 * IllegalArgumentException.
 */
package com.talratec.fluxvpn.vpn

import com.talratec.fluxvpn.api.InboundEndpoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigBuilderTest {
    /**
     * Host "h" and port 4443 are fixed here, so the assertions show that address and port come
     * from the link itself.
     */
    private fun endpoint(link: String) = InboundEndpoint(link, "vless", "h", 4443, "r", "label")

    private fun proxy(config: String) = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
        .also { assertEquals("proxy", it.getString("tag")) }

    @Test
    fun vlessLinkWithWebSocketAndTls() {
        val config = XrayConfigBuilder.buildTunConfig(
            endpoint("vless://uuid-1@edge.example:801?type=ws&security=tls&sni=sni.example&path=%2Fws&host=cdn.example#x"))
        val proxy = proxy(config)
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("edge.example", server.getString("address"))
        assertEquals(801, server.getInt("port"))
        assertEquals("uuid-1", server.getJSONArray("users").getJSONObject(0).getString("id"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.example", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("sni.example", stream.getJSONObject("tlsSettings").getString("serverName"))
        val tun = JSONObject(config)
        // The DNS servers are a fixed pair, and the second outbound is always the one tagged
        // "direct".
        assertEquals("[\"1.1.1.1\",\"8.8.8.8\"]", tun.getJSONObject("dns").getJSONArray("servers").toString())
        assertEquals("direct", tun.getJSONArray("outbounds").getJSONObject(1).getString("tag"))
    }

    @Test
    fun wireguardLink() {
        val proxy = proxy(XrayConfigBuilder.buildProbeConfig(
            endpoint("wireguard://secret@wg.example:30512?publickey=pub&address=10.0.0.2%2F32#wg")))
        val settings = proxy.getJSONObject("settings")
        assertEquals("secret", settings.getString("secretKey"))
        assertEquals("10.0.0.2/32", settings.getJSONArray("address").getString(0))
        val peer = settings.getJSONArray("peers").getJSONObject(0)
        assertEquals("pub", peer.getString("publicKey"))
        assertEquals("wg.example:30512", peer.getString("endpoint"))
    }

    @Test
    fun linksItCannotReadAreRefused() {
        // Refused, in order: a link with no user, an unsupported trojan scheme, WireGuard without
        // publickey, and an empty host.
        listOf("vless://edge.example:801", "trojan://id@edge.example:443", "wireguard://secret@wg.example:30512", "vless://id@:443")
            .forEach { link -> assertThrows(IllegalArgumentException::class.java) { XrayConfigBuilder.buildTunConfig(endpoint(link)) } }
    }
}
