package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

/**
 * Also ERROR_NETWORK; the headline sets it apart from a missing or unassigned route.
 */
object NetworkFailureUpdate : (TunnelTelemetry) -> TunnelTelemetry {
    override fun invoke(telemetry: TunnelTelemetry) = telemetry.copy(
        state = TunnelState.ERROR_NETWORK,
        statusHeadline = "// FALLO DE RED",
        statusDetail = "No se pudo establecer conexión desde tu red actual."
    )
}
