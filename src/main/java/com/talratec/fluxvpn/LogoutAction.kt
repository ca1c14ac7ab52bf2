/*
 * Runs as a no-argument callback that signs the user out: it stops the tunnel first when it is
 * connected, then clears the worker client's session and the logged-in username state.
 */
package com.talratec.fluxvpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry

class LogoutAction(
    private val activity: MainActivity,
    private val telemetryState: State<TunnelTelemetry>,
    private val loggedUsernameState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (telemetryState.value.state == TunnelState.CONNECTED) {
            activity.stopVpnService()
        }
        activity.workerClient.clearSession()
        loggedUsernameState.value = null
    }
}
