/*
 * Runs one login attempt for a username and writes the result into Compose state owned by the
 * caller, and into the tunnel telemetry shared through FluxVpnService. A blank name is rejected at
 * once. Otherwise a coroutine in the caller's scope makes the request and applies every update.
 */
package com.talratec.fluxvpn

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Valida el usuario, inicia sesión en segundo plano y actualiza los estados de la UI.
fun handleLoginClick(
    user: String,
    scope: CoroutineScope,
    activity: MainActivity,
    isLoadingAuth: MutableState<Boolean>,
    authFeedback: MutableState<String?>,
    authIsError: MutableState<Boolean>,
    isAccountEnabled: MutableState<Boolean>,
    usedBytes: MutableLongState,
    totalBytes: MutableLongState,
    loggedUsername: MutableState<String?>
) {
    // Whitespace-only input such as "  " counts as blank, so no request is sent and no coroutine
    // is started.
    if (user.isBlank()) {
        authFeedback.value = "Ingresa tu nombre de usuario."
        authIsError.value = true
        return
    }

    scope.launch {
        isLoadingAuth.value = true
        authFeedback.value = null
        // The request uses the untrimmed input, but the trimmed form is what gets stored as the
        // logged username.
        val res = activity.workerClient.loginAccount(user)
        // This is cleared before the branch so that both success and failure end the loading
        // state.
        isLoadingAuth.value = false
        if (res.success) {
            isAccountEnabled.value = res.enable
            usedBytes.longValue = res.usedBytes
            totalBytes.longValue = res.totalBytes
            loggedUsername.value = user.trim()
            // The tunnel is forced to DISCONNECTED whatever its previous state was.
            FluxVpnService.updateState {
                it.copy(
                    state = TunnelState.DISCONNECTED,
                    statusHeadline = if (res.enable) "// CUENTA ACTIVA" else "// PENDIENTE",
                    statusDetail = if (res.enable) {
                        "Cuenta habilitada · Toca el switch 3D para conectar"
                    } else {
                        // An empty or whitespace-only server message falls back to the fixed
                        // pending text.
                        res.message.ifBlank { "Tu cuenta aún está pendiente de activación." }
                    }
                )
            }
        } else {
            // Only failures set the error flag here. A success leaves authIsError unchanged, while
            // the feedback was already reset to null at launch.
            authIsError.value = true
            authFeedback.value = res.message
        }
    }
}
