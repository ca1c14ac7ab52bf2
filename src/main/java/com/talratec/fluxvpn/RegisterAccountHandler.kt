package com.talratec.fluxvpn

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.talratec.fluxvpn.vpn.FluxVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RegisterAccountHandler(
    private val scope: CoroutineScope,
    private val authFeedbackDelegate: MutableState<String?>,
    private val authIsErrorDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val isLoadingAuthDelegate: MutableState<Boolean>,
    private val isAccountEnabledDelegate: MutableState<Boolean>,
    private val totalBytesDelegate: MutableLongState,
    private val loggedUsernameDelegate: MutableState<String?>
) : Function2<String, Int, Unit> {
    override fun invoke(user: String, selectedGb: Int) {
        // Checked before launching, so names that are too short never reach the worker client or
        // set the loading flag.
        if (user.length < 3) {
            authFeedbackDelegate.value = "El nombre de usuario debe tener al menos 3 caracteres."
            authIsErrorDelegate.value = true
        } else {
            scope.launch {
                isLoadingAuthDelegate.value = true
                // Clears old feedback so an earlier error doesn't stay on screen during the
                // request.
                authFeedbackDelegate.value = null
                val res = activity.workerClient.registerAccount(user, selectedGb)
                // Reset before branching so both outcomes end the loading state.
                isLoadingAuthDelegate.value = false
                if (res.success) {
                    isAccountEnabledDelegate.value = res.enable
                    totalBytesDelegate.longValue = res.totalBytes
                    // The trimmed name is stored here; registration was sent the name as typed.
                    loggedUsernameDelegate.value = user.trim()
                    FluxVpnService.updateState { createdAccountTelemetry(it, selectedGb) }
                } else {
                    authIsErrorDelegate.value = true
                    authFeedbackDelegate.value = res.message
                }
            }
        }
    }
}
