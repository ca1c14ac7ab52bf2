/*
 * Holds one immutable snapshot of the tunnel's state, status text, active endpoint, elapsed
 * seconds, throughput, server address and latency, with defaults describing a disconnected tunnel.
 */
package com.talratec.fluxvpn.vpn

import com.talratec.fluxvpn.api.InboundEndpoint

data class TunnelTelemetry(
    val state: TunnelState = TunnelState.DISCONNECTED,
    val statusHeadline: String = "// STANDBY",
    val statusDetail: String = "Desliza o toca el switch 3D para iniciar el túnel",
    val activeEndpoint: InboundEndpoint? = null,
    val connectedSeconds: Long = 0L,
    val downloadBps: Long = 0L,
    val uploadBps: Long = 0L,
    val serverIp: String = "203.0.113.100",
    val latencyMs: Long = 0L
)
