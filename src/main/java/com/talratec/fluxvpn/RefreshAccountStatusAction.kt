/*
 * Runs as a callback that re-queries the account in a coroutine and copies the result into Compose
 * states and the service's shared telemetry. Both telemetry updates leave a CONNECTED tunnel
 * untouched, so a refresh never overwrites an active session's status.
 */
package com.talratec.fluxvpn

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RefreshAccountStatusAction(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val isAccountEnabledState: MutableState<Boolean>,
    private val usedBytesState: MutableLongState,
    private val totalBytesState: MutableLongState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The verifying status is set before the network call, so the UI shows it while the
            // request is pending, and only when the tunnel is not connected.
            FluxVpnService.updateState { currentState ->
                if (currentState.state != TunnelState.CONNECTED) {
                    currentState.copy(state = TunnelState.VERIFYING_ACCOUNT, statusHeadline = "// ACTUALIZANDO...", statusDetail = "Consultando estado de tu cuenta...")
                } else {
                    currentState
                }
            }
            val client = activity.workerClient
            val result = client.checkStatusAndFetchRoutes()
            // These states are written whether or not the account is enabled, so usage figures
            // refresh for pending accounts too.
            isAccountEnabledState.value = result.enable
            usedBytesState.longValue = result.usedBytes
            totalBytesState.longValue = result.totalBytes
            
            FluxVpnService.updateState { currentState ->
                if (currentState.state != TunnelState.CONNECTED) {
                    if (result.enable) {
                        currentState.copy(state = TunnelState.DISCONNECTED, statusHeadline = "// CUENTA ACTIVA", statusDetail = "Cuenta habilitada · Toca el switch 3D para conectar")
                    } else {
                        // A blank server message falls back to the default pending text.
                        currentState.copy(state = TunnelState.DISCONNECTED, statusHeadline = "// PENDIENTE", statusDetail = result.message.ifBlank { "Tu cuenta aún está pendiente de activación." })
                    }
                } else {
                    currentState
                }
            }
        }
    }
}
