package com.talratec.fluxvpn

import androidx.compose.runtime.MutableState
import com.talratec.fluxvpn.api.ProtocolOption
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

class UnassignedRouteUpdate(private val selectedProtocolState: MutableState<ProtocolOption>) : (TunnelTelemetry) -> TunnelTelemetry {
    /**
     * Reads the protocol state when the update is applied, not when it is built, so the detail
     * names the current selection.
     */
    override fun invoke(telemetry: TunnelTelemetry) = telemetry.copy(
        state = TunnelState.ERROR_NETWORK,
        statusHeadline = "// NO DISPONIBLE",
        statusDetail = "La ruta ${selectedProtocolState.value.title} no está asignada a tu perfil."
    )
}
