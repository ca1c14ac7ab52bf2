/*
 * Turns telemetry into a probing-inbounds state whose detail names the transport label of the
 * endpoint passed in at construction.
 */
package com.talratec.fluxvpn

import com.talratec.fluxvpn.api.InboundEndpoint
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

class ConnectingUpdate(private val manualMatch: InboundEndpoint) : (TunnelTelemetry) -> TunnelTelemetry {
    /**
     * All other telemetry fields carry over through copy.
     */
    override fun invoke(telemetry: TunnelTelemetry) = telemetry.copy(
        state = TunnelState.PROBING_INBOUNDS,
        statusHeadline = "// CONECTANDO",
        statusDetail = "Estableciendo ${manualMatch.transportLabel}..."
    )
}
