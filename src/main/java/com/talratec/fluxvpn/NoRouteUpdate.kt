package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

/**
 * Shares ERROR_NETWORK with other failures; only the headline and detail tell them apart.
 */
object NoRouteUpdate : (TunnelTelemetry) -> TunnelTelemetry {
    override fun invoke(telemetry: TunnelTelemetry) = telemetry.copy(
        state = TunnelState.ERROR_NETWORK,
        statusHeadline = "// SIN RUTA",
        statusDetail = "No hay rutas disponibles en este momento."
    )
}
