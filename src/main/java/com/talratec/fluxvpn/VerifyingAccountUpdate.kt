package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

/**
 * Only state, statusHeadline and statusDetail change; other telemetry fields carry over.
 */
object VerifyingAccountUpdate : (TunnelTelemetry) -> TunnelTelemetry {
    override fun invoke(telemetry: TunnelTelemetry) = telemetry.copy(
        state = TunnelState.VERIFYING_ACCOUNT,
        statusHeadline = "// VERIFICANDO...",
        statusDetail = "Comprobando estado de tu cuenta..."
    )
}
