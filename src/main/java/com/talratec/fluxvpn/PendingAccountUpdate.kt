/*
 * Maps an account status response onto error telemetry: the reason "depleted" yields the depleted
 * state and headline, and any other reason yields the pending-approval ones.
 */
package com.talratec.fluxvpn

import com.talratec.fluxvpn.api.AccountStatusResponse
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

class PendingAccountUpdate(private val status: AccountStatusResponse) : (TunnelTelemetry) -> TunnelTelemetry {
    override fun invoke(telemetry: TunnelTelemetry): TunnelTelemetry {
        val state = if (status.reason == "depleted") TunnelState.ERROR_DEPLETED else TunnelState.ERROR_PENDING_APPROVAL
        val headline = if (status.reason == "depleted") "// SIN DATOS" else "// PENDIENTE"
        // A blank message falls back to the pending-activation text, even when the reason is
        // "depleted".
        val detail = status.message.ifBlank { "Tu cuenta aún está pendiente de activación." }
        return telemetry.copy(state = state, statusHeadline = headline, statusDetail = detail)
    }
}
