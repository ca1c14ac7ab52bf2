package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

// Telemetría mostrada tras crear una cuenta que espera activación.
fun createdAccountTelemetry(it: TunnelTelemetry, selectedGb: Int): TunnelTelemetry =
    it.copy(
        state = TunnelState.DISCONNECTED,
        statusHeadline = "// PENDIENTE",
        statusDetail = "Cuenta creada ($selectedGb GB). Esperando activación."
    )
