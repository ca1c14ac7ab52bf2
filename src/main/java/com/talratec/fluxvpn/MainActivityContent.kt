/*
 * Builds the app's root Compose UI. Session, quota and protocol state live in remembered values,
 * and a username check picks either the sign-in screen or the dashboard. Account-status polling
 * restarts whenever the username or the enabled flag changes. The state holders go to handler
 * objects, which write back into them, so a change to the username switches between the two
 * screens on the next recomposition.
 */
package com.talratec.fluxvpn

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.talratec.fluxvpn.ui.screens.AuthScreen
import com.talratec.fluxvpn.ui.screens.DashboardScreen
import com.talratec.fluxvpn.vpn.FluxVpnService

/**
 * Holds the activity so the composable can reach its worker client and pass it to each handler.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        val telemetry = FluxVpnService.telemetry.collectAsState()
        // Starts from the saved email, so a stored session opens straight on the dashboard without
        // a new login.
        val loggedUsername = remember { mutableStateOf(activity.workerClient.savedEmail) }
        val isLoadingAuth = remember { mutableStateOf(false) }
        val authFeedback = remember { mutableStateOf<String?>(null) }
        val authIsError = remember { mutableStateOf(false) }
        // Starts disabled until polling or a login handler sets the real value.
        val isAccountEnabled = remember { mutableStateOf(false) }
        val usedBytes = remember { mutableLongStateOf(0L) }
        // Default quota of 1 GiB
        val totalBytes = remember { mutableLongStateOf(1024L * 1024L * 1024L) }
        // Restores the last saved protocol so the dashboard preselects it.
        val selectedProtocol = remember { mutableStateOf(activity.workerClient.savedProtocol) }

        // Registered on every composition, outside the branch below, so ToggleConnectionAction always
        // receives the same launcher.
        val vpnPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            VpnPermissionResultHandler(activity)(result)
        }

        // LaunchedEffect cancels and relaunches its block whenever either key changes, so a new
        // login or an enabled-flag flip restarts polling against fresh values.
        LaunchedEffect(loggedUsername.value, isAccountEnabled.value) {
            pollAccountStatus(activity, loggedUsername, isAccountEnabled, usedBytes, totalBytes)
        }

        // Null, empty and whitespace-only names all count as logged out.
        if (loggedUsername.value.isNullOrBlank()) {
            AuthScreen(
                isLoadingAuth = isLoadingAuth.value,
                authFeedback = authFeedback.value,
                authIsError = authIsError.value,
                onSubmit = { handleLoginClick(it, scope, activity, isLoadingAuth, authFeedback, authIsError, isAccountEnabled, usedBytes, totalBytes, loggedUsername) },
                onRegister = RegisterAccountHandler(scope, authFeedback, authIsError, activity, isLoadingAuth, isAccountEnabled, totalBytes, loggedUsername)
            )
        } else {
            // Reached only with a non-blank username, so orEmpty() never yields an empty name
            // here. The actions get the telemetry State itself, so they read its value when invoked,
            // not the value captured at composition.
            DashboardScreen(
                username = loggedUsername.value.orEmpty(),
                isEnabled = isAccountEnabled.value,
                usedBytes = usedBytes.longValue,
                totalBytes = totalBytes.longValue,
                state = telemetry.value,
                selectedProtocol = selectedProtocol.value,
                onProtocolSelected = ProtocolSelectionHandler(activity, telemetry, selectedProtocol),
                onConnect = ToggleConnectionAction(activity, scope, telemetry, vpnPermissionLauncher, isAccountEnabled, usedBytes, totalBytes, selectedProtocol),
                onRefresh = RefreshAccountStatusAction(scope, activity, isAccountEnabled, usedBytes, totalBytes),
                onLogout = LogoutAction(activity, telemetry, loggedUsername)
            )
        }
    }
}
