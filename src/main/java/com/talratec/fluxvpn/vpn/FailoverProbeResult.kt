/*
 * Holds a failover probe outcome: chosen endpoint, fallback order, measured latency and log lines.
 */
package com.talratec.fluxvpn.vpn

import com.talratec.fluxvpn.api.InboundEndpoint

data class FailoverProbeResult(
    val selectedEndpoint: InboundEndpoint?,
    val orderedAvailableEndpoints: List<InboundEndpoint>,
    val latencyMs: Long,
    val attemptsLog: List<String>,
)
