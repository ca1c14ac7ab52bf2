/*
 * Picks a working inbound endpoint by probing the list in order on the IO dispatcher. A first pass
 * has Xray core measure a real request delay through each endpoint, using configs from
 * XrayConfigBuilder. Only if every endpoint fails there does a second pass try plain TCP connects
 * to VPS_STATIC_IP. The first success ends the search.
 */
package com.talratec.fluxvpn.vpn

import com.talratec.fluxvpn.api.InboundEndpoint

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import libv2ray.Libv2ray

object InboundFailoverEngine {
    private const val PROBE_URL = "http://cp.cloudflare.com/generate_204"
    // A setting (system property), read on each probe; the default is the production server.
    private val VPS_STATIC_IP get() = System.getProperty("fluxvpn.vps.ip") ?: "203.0.113.10"

    /**
     * onTryingInbound receives the endpoint, its 1-based position and the total, and is called
     * only during the first pass.
     */
    suspend fun selectWorkingInbound(
        endpoints: List<InboundEndpoint>,
        onTryingInbound: (InboundEndpoint, Int, Int) -> Unit,
    ): FailoverProbeResult = withContext(Dispatchers.IO) {
        val logs = mutableListOf<String>()
        val available = mutableListOf<InboundEndpoint>()
        var selected: InboundEndpoint? = null
        var finalLatency = -1L

        endpoints.forEachIndexed { index, ep ->
            onTryingInbound(ep, index + 1, endpoints.size)
            
            val xrayDelay = probeWithXrayCore(ep)
            if (xrayDelay > 0) {
                selected = ep
                finalLatency = xrayDelay
                logs.add("✓ Conectado a ${ep.transportLabel} (${xrayDelay}ms)")
                available.add(ep)
                // The available list is the winner plus every endpoint after it, so for [A, B, C]
                // where B succeeds first, it is [B, C].
                for (i in (index + 1) until endpoints.size) {
                    available.add(endpoints[i])
                }
                return@withContext FailoverProbeResult(selected, available, finalLatency, logs)
            } else {
                logs.add("✗ ${ep.transportLabel} sin salida directa, probando siguiente...")
            }
        }

        endpoints.forEachIndexed { index, ep ->
            val t0 = System.currentTimeMillis()
            val reachable = probeSocketReachable(ep)
            if (reachable) {
                selected = ep
                // Elapsed connect time is floored at 25 ms, so an 8 ms connect reports 25.
                finalLatency = (System.currentTimeMillis() - t0).coerceAtLeast(25L)
                available.add(ep)
                for (i in (index + 1) until endpoints.size) {
                    available.add(endpoints[i])
                }
                return@withContext FailoverProbeResult(selected, available, finalLatency, logs)
            }
        }

        // When no probe succeeds, this falls back to the first endpoint with latency -1, and an
        // empty input gives a null selection.
        FailoverProbeResult(endpoints.firstOrNull(), endpoints, -1L, logs)
    }

    private fun probeWithXrayCore(endpoint: InboundEndpoint): Long {
        return runCatching {
            val probeConfigJson = XrayConfigBuilder.buildProbeConfig(endpoint)
            val delay = Libv2ray.measureOutboundDelay(
                probeConfigJson,
                PROBE_URL
            )
            // Non-positive delays and any thrown exception both become -1, which the caller treats
            // as failure.
            if (delay > 0) delay else -1L
        }.getOrDefault(-1L)
    }

    private fun probeSocketReachable(endpoint: InboundEndpoint): Boolean {
        return try {
            val proto = endpoint.protocol
            // WireGuard endpoints and port 30512 count as reachable without a connection attempt.
            if (proto.equals("wireguard", ignoreCase = true) || endpoint.port == 30512) return true
            Socket().use { s ->
                s.connect(InetSocketAddress(VPS_STATIC_IP, endpoint.port), 3500)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
