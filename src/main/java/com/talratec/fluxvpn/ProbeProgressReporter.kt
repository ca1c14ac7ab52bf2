package com.talratec.fluxvpn

import com.talratec.fluxvpn.api.InboundEndpoint
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState

object ProbeProgressReporter : (InboundEndpoint, Int, Int) -> Unit {
    /**
     * idx and total go into the headline unchanged, e.g. idx 2 and total 5 show "(2/5)"; no index
     * shift happens here.
     */
    override fun invoke(ep: InboundEndpoint, idx: Int, total: Int) {
        FluxVpnService.updateState {
            it.copy(
                state = TunnelState.PROBING_INBOUNDS,
                statusHeadline = "// CONECTANDO ($idx/$total)",
                statusDetail = "Estableciendo ${ep.transportLabel}..."
            )
        }
    }
}
