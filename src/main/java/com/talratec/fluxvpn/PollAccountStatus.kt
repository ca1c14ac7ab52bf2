/*
 * Polls the server for the logged-in account, copying the enable flag and byte counters into the
 * caller's state on every round. The shared telemetry shows either pending or active, unless the
 * tunnel is connected. The loop returns on the first enabled response; otherwise it runs until the
 * calling coroutine is cancelled.
 */
package com.talratec.fluxvpn

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState
import kotlinx.coroutines.delay

// Consulta el estado de la cuenta cada 5 s hasta que quede habilitada.
suspend fun pollAccountStatus(
    activity: MainActivity,
    loggedUsername: MutableState<String?>,
    isAccountEnabled: MutableState<Boolean>,
    usedBytes: MutableLongState,
    totalBytes: MutableLongState
) {
    // With no logged user, whether null or blank, there is nothing to poll.
    if (loggedUsername.value.isNullOrBlank()) {
        return
    }

    while (true) {
        val status = activity.workerClient.checkStatusAndFetchRoutes()
        isAccountEnabled.value = status.enable
        // The counters are overwritten every round, even while the account is pending, so usage
        // figures follow the latest response.
        usedBytes.longValue = status.usedBytes
        totalBytes.longValue = status.totalBytes

        if (status.enable) {
            FluxVpnService.updateState {
                // A CONNECTED tunnel keeps its telemetry, so live connection text is never
                // replaced.
                if (it.state != TunnelState.CONNECTED) {
                    it.copy(
                        state = TunnelState.DISCONNECTED,
                        statusHeadline = "// CUENTA ACTIVA",
                        statusDetail = "Cuenta habilitada · Toca el switch 3D para conectar"
                    )
                } else {
                    it
                }
            }
            // Polling stops for good after the first enabled response.
            break
        }

        FluxVpnService.updateState {
            if (it.state != TunnelState.CONNECTED) {
                it.copy(
                    state = TunnelState.DISCONNECTED,
                    statusHeadline = "// PENDIENTE",
                    statusDetail = status.message.ifBlank { "Cuenta pendiente de activación" }
                )
            } else {
                it
            }
        }

        // delay is cancellable, so cancelling the caller ends the loop here. Three pending rounds
        // followed by an enabled one take about 15 s plus request time.
        delay(5000L)
    }
}
