/*
 * Turns one endpoint's share link into the text of a core config, parsing the link with Android's
 * Uri and writing JSON with org.json. Both public builders go through proxyOutbound, which reads
 * host, port and credential from the link and then branches on the scheme; vless links also get
 * transport and security blocks from streamSettings. The TUN config lists the proxy before the
 * direct outbound. Nothing is cached, so each call parses the link again, and a bad link fails
 * before any config text is returned.
 */
package com.talratec.fluxvpn.vpn

import android.net.Uri
import com.talratec.fluxvpn.api.InboundEndpoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the core's JSON config from an endpoint's share link (vless:// or wireguard://). Both
 * configs hold one outbound tagged "proxy" for the link's server; a link the builder cannot read
 * throws IllegalArgumentException.
 */
object XrayConfigBuilder {

    /** The config the service runs on the TUN: traffic stats per outbound, DNS and a direct outbound. */
    fun buildTunConfig(endpoint: InboundEndpoint): String = JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("stats", JSONObject())
        .put("policy", JSONObject().put("system", JSONObject()
            .put("statsOutboundUplink", true)
            .put("statsOutboundDownlink", true)))
        .put("dns", JSONObject().put("servers", JSONArray().put("1.1.1.1").put("8.8.8.8")))
        .put("outbounds", JSONArray()
            .put(proxyOutbound(endpoint))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
        .toString()

    /** The config of a delay probe: the proxy outbound alone. */
    fun buildProbeConfig(endpoint: InboundEndpoint): String = JSONObject()
        .put("log", JSONObject().put("loglevel", "none"))
        .put("outbounds", JSONArray().put(proxyOutbound(endpoint)))
        .toString()

    private fun proxyOutbound(endpoint: InboundEndpoint): JSONObject {
        val uri = Uri.parse(endpoint.rawUrl)
        // A link without a host fails here, before its scheme is looked at.
        val host = uri.host?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Enlace sin servidor: ${endpoint.rawUrl}")
        val port = if (uri.port > 0) uri.port else endpoint.port
        val user = uri.userInfo?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Enlace sin credenciales: ${endpoint.rawUrl}")
        val outbound = JSONObject().put("tag", "proxy")
        return when (uri.scheme?.lowercase()) {
            "vless" -> outbound.put("protocol", "vless")
                .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                    .put("address", host)
                    .put("port", port)
                    .put("users", JSONArray().put(JSONObject()
                        .put("id", user)
                        .put("encryption", uri.getQueryParameter("encryption") ?: "none")
                        .putIfPresent("flow", uri.getQueryParameter("flow")))))))
                .put("streamSettings", streamSettings(uri, host))
            "wireguard" -> outbound.put("protocol", "wireguard")
                .put("settings", JSONObject()
                    .put("secretKey", user)
                    .put("address", JSONArray(uri.getQueryParameter("address")?.split(",").orEmpty()))
                    .putIfPresent("mtu", uri.getQueryParameter("mtu")?.toIntOrNull())
                    .put("peers", JSONArray().put(JSONObject()
                        .put("publicKey", uri.getQueryParameter("publickey")
                            ?: throw IllegalArgumentException("Enlace sin publickey: ${endpoint.rawUrl}"))
                        .put("endpoint", "$host:$port"))))
            else -> throw IllegalArgumentException("Protocolo no soportado: ${uri.scheme}")
        }
    }

    /**
     * Only ws and grpc get a transport block, and only tls and reality get a security block. Any
     * other value is still written to network or security, just with no extra settings.
     */
    private fun streamSettings(uri: Uri, host: String): JSONObject {
        val network = uri.getQueryParameter("type") ?: "tcp"
        val security = uri.getQueryParameter("security") ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject()
                .put("path", uri.getQueryParameter("path") ?: "/")
                .putIfPresent("headers", uri.getQueryParameter("host")?.let { JSONObject().put("Host", it) }))
            "grpc" -> stream.put("grpcSettings", JSONObject()
                .put("serviceName", uri.getQueryParameter("serviceName").orEmpty()))
        }
        // The server name takes sni first, then host, then the link's own host:
        // security=tls&host=a.test with no sni gives "a.test".
        val serverName = uri.getQueryParameter("sni") ?: uri.getQueryParameter("host") ?: host
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject()
                .put("serverName", serverName)
                .putIfPresent("fingerprint", uri.getQueryParameter("fp"))
                .putIfPresent("alpn", uri.getQueryParameter("alpn")?.let { JSONArray(it.split(",")) }))
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", serverName)
                .putIfPresent("fingerprint", uri.getQueryParameter("fp"))
                .putIfPresent("publicKey", uri.getQueryParameter("pbk"))
                .putIfPresent("shortId", uri.getQueryParameter("sid")))
        }
        return stream
    }

    /**
     * Lets optional query values be chained in: a null value writes no key and returns the object
     * unchanged.
     */
    private fun JSONObject.putIfPresent(key: String, value: Any?): JSONObject =
        if (value != null) put(key, value) else this
}
