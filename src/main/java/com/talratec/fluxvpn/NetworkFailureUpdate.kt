package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

/**
 * Also ERROR_NETWORK; the headline sets it apart from a missing or unassigned route.
 */
object NetworkFailureUpdate : Function1<TunnelTelemetry, TunnelTelemetry> {
    override fun invoke(it: TunnelTelemetry) = it.copy(
        state = TunnelState.ERROR_NETWORK,
        statusHeadline = "// FALLO DE RED",
        statusDetail = "No se pudo establecer conexión desde tu red actual."
    )
}
