/*
 * Checks the username length, then registers the account through the worker client inside a
 * coroutine. The result is mirrored into Compose states for loading, feedback, account flags, byte
 * quota and logged-in user, and success also pushes a created-account telemetry update.
 */
package com.talratec.fluxvpn

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.talratec.fluxvpn.vpn.FluxVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RegisterAccountHandler(
    private val scope: CoroutineScope,
    private val authFeedbackState: MutableState<String?>,
    private val authIsErrorState: MutableState<Boolean>,
    private val activity: MainActivity,
    private val isLoadingAuthState: MutableState<Boolean>,
    private val isAccountEnabledState: MutableState<Boolean>,
    private val totalBytesState: MutableLongState,
    private val loggedUsernameState: MutableState<String?>
) : (String, Int) -> Unit {
    override fun invoke(user: String, selectedGb: Int) {
        // Fewer than 3 characters sets an error message and launches no request.
        if (user.length < 3) {
            authFeedbackState.value = "El nombre de usuario debe tener al menos 3 caracteres."
            authIsErrorState.value = true
        } else {
            scope.launch {
                isLoadingAuthState.value = true
                // Clearing the old feedback before the call hides a previous error while loading
                // runs.
                authFeedbackState.value = null
                val res = activity.workerClient.registerAccount(user, selectedGb)
                // Loading is cleared before branching, so both outcomes end with the loading flag
                // false.
                isLoadingAuthState.value = false
                if (res.success) {
                    isAccountEnabledState.value = res.enable
                    totalBytesState.longValue = res.totalBytes
                    loggedUsernameState.value = user.trim()
                    FluxVpnService.updateState { createdAccountTelemetry(it, selectedGb) }
                } else {
                    authIsErrorState.value = true
                    authFeedbackState.value = res.message
                }
            }
        }
    }
}
