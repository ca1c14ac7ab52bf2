/*
 * Handles a protocol pick by storing it in Compose state and through the worker client. If the
 * tunnel was connected at that moment, it also stops the VPN service and shows a disconnected
 * protocol-change status that asks the user to reconnect.
 */
package com.talratec.fluxvpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talratec.fluxvpn.api.ProtocolOption
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

class ProtocolSelectionHandler(
    private val activity: MainActivity,
    private val telemetryState: State<TunnelTelemetry>,
    private val selectedProtocolState: MutableState<ProtocolOption>
) : (ProtocolOption) -> Unit {
    override fun invoke(newOpt: ProtocolOption) {
        // The VPN service is stopped only from CONNECTED. In a probing or error state, the new
        // protocol is saved without stopping the service.
        val wasConnected = telemetryState.value.state == TunnelState.CONNECTED
        selectedProtocolState.value = newOpt
        activity.workerClient.saveSelectedProtocol(newOpt)
        if (wasConnected) {
            activity.stopVpnService()
            FluxVpnService.updateState {
                it.copy(
                    state = TunnelState.DISCONNECTED,
                    statusHeadline = "// CAMBIO DE PROTOCOLO",
                    statusDetail = "Protocolo cambiado a ${newOpt.title}. Toca el switch para conectar."
                )
            }
        }
    }
}
