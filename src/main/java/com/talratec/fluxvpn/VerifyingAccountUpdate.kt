package com.talratec.fluxvpn

import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

/**
 * Only state, statusHeadline and statusDetail change; other telemetry fields carry over.
 */
object VerifyingAccountUpdate : Function1<TunnelTelemetry, TunnelTelemetry> {
    override fun invoke(it: TunnelTelemetry) = it.copy(
        state = TunnelState.VERIFYING_ACCOUNT,
        statusHeadline = "// VERIFICANDO...",
        statusDetail = "Comprobando estado de tu cuenta..."
    )
}
