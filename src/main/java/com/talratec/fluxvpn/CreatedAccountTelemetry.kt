package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

// Telemetría mostrada tras crear una cuenta que espera activación.
fun createdAccountTelemetry(telemetry: TunnelTelemetry, selectedGb: Int): TunnelTelemetry =
    telemetry.copy(
        state = TunnelState.DISCONNECTED,
        statusHeadline = "// PENDIENTE",
        statusDetail = "Cuenta creada ($selectedGb GB). Esperando activación."
    )
