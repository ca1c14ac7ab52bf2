/*
 * Completes a connection that waited on the system VPN consent dialog. On approval it starts the
 * service with the endpoint and candidates that ToggleConnectionAction stored on the activity; on
 * refusal it publishes an error status.
 */
package com.talratec.fluxvpn

import android.app.Activity
import androidx.activity.result.ActivityResult
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState

class VpnPermissionResultHandler(private val activity: MainActivity) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // With no pending endpoint, approval does nothing.
            activity.pendingEndpointToStart?.let {
                activity.launchVpnService(it, activity.pendingCandidateEndpoints)
            }
        } else {
            FluxVpnService.updateState { currentState ->
                currentState.copy(state = TunnelState.ERROR_NETWORK, statusHeadline = "// PERMISSION DENIED", statusDetail = "Acepta el permiso VPN del sistema para conectar.")
            }
        }
    }
}
