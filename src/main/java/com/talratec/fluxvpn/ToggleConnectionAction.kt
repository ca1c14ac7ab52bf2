/*
 * Acts as the connect switch: a connected tunnel is stopped, and in any other state a coroutine
 * verifies the account, picks an endpoint and starts the VPN. Each early exit publishes a status
 * update to FluxVpnService and returns without starting anything. The candidate list gives the
 * service an ordered fallback list. When system VPN consent is needed, the endpoint and candidates
 * are stored on the activity so that VpnPermissionResultHandler can resume the start.
 */
package com.talratec.fluxvpn

import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talratec.fluxvpn.api.InboundEndpoint
import com.talratec.fluxvpn.api.ProtocolOption
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.InboundFailoverEngine
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleConnectionAction(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val telemetryState: State<TunnelTelemetry>,
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isAccountEnabledState: MutableState<Boolean>,
    private val usedBytesState: MutableLongState,
    private val totalBytesState: MutableLongState,
    private val selectedProtocolState: MutableState<ProtocolOption>
) : () -> Unit {
    override fun invoke() {
        val telemetry = telemetryState.value
        // Any state other than CONNECTED, including in-progress or error states, starts a fresh
        // connection attempt.
        if (telemetry.state == TunnelState.CONNECTED) {
            activity.stopVpnService()
        } else {
            scope.launch {
                FluxVpnService.updateState(VerifyingAccountUpdate)
                val client = activity.workerClient
                val result = client.checkStatusAndFetchRoutes()
                // Account figures are stored before the enable check, so a pending account still
                // shows its usage.
                isAccountEnabledState.value = result.enable
                usedBytesState.longValue = result.usedBytes
                totalBytesState.longValue = result.totalBytes
                if (!result.enable) {
                    FluxVpnService.updateState(PendingAccountUpdate(result))
                    return@launch
                }
                if (result.endpoints.isEmpty()) {
                    FluxVpnService.updateState(NoRouteUpdate)
                    return@launch
                }
                val selectedEndpoint: InboundEndpoint?
                val candidates: List<InboundEndpoint>
                if (selectedProtocolState.value != ProtocolOption.AUTO) {
                    // Manual mode matches by port only. If several endpoints share that port, the
                    // first in server order wins, and it becomes the only candidate, so there is
                    // no fallback.
                    val manual = result.endpoints.firstOrNull {
                        it.port == selectedProtocolState.value.targetPort
                    }
                    if (manual != null) {
                        selectedEndpoint = manual
                        candidates = listOf(manual)
                        FluxVpnService.updateState(ConnectingUpdate(manual))
                    } else {
                        FluxVpnService.updateState(UnassignedRouteUpdate(selectedProtocolState))
                        return@launch
                    }
                } else {
                    // Auto mode: probe the inbounds; if none answered, fall back to the full list
                    val failover = InboundFailoverEngine.selectWorkingInbound(result.endpoints, ProbeProgressReporter)
                    selectedEndpoint = failover.selectedEndpoint
                    // The selected endpoint can still be null when probing found nothing usable;
                    // the next check reports that case as a network failure.
                    candidates = failover.orderedAvailableEndpoints.ifEmpty { result.endpoints }
                }
                if (selectedEndpoint == null) {
                    FluxVpnService.updateState(NetworkFailureUpdate)
                    return@launch
                }
                // VpnService.prepare returns null once the user has already granted consent, which
                // allows an immediate start.
                val intent = VpnService.prepare(activity)
                if (intent != null) {
                    // These are stored before the consent dialog opens because its result arrives
                    // later, in a separate callback that reads these fields.
                    activity.pendingEndpointToStart = selectedEndpoint
                    activity.pendingCandidateEndpoints = candidates
                    vpnPermissionLauncher.launch(intent)
                } else {
                    activity.launchVpnService(selectedEndpoint, candidates)
                }
            }
        }
    }
}
