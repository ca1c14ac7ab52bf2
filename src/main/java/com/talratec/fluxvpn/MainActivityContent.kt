package com.talratec.fluxvpn

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.talratec.fluxvpn.ui.screens.AuthScreen
import com.talratec.fluxvpn.ui.screens.DashboardScreen
import com.talratec.fluxvpn.vpn.FluxVpnService

internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        // Jobs started by the actions are cancelled when Content leaves composition.
        val scope = rememberCoroutineScope()
        val telemetry by FluxVpnService.telemetry.collectAsState()
        var loggedUsername by remember { mutableStateOf(activity.workerClient.savedEmail) }
        var isLoadingAuth by remember { mutableStateOf(false) }
        var authFeedback by remember { mutableStateOf<String?>(null) }
        var authIsError by remember { mutableStateOf(false) }
        // Starts false, so the dashboard shows the account disabled until a report arrives.
        var isAccountEnabled by remember { mutableStateOf(false) }
        // Stays 0 until a sync or an auth or connect action reports real usage.
        var usedBytes by remember { mutableLongStateOf(0L) }
        // Default quota of 1 GiB
        var totalBytes by remember { mutableLongStateOf(1024L * 1024L * 1024L) }
        var selectedProtocol by remember { mutableStateOf(activity.workerClient.savedProtocol) }

        // Registered on every composition, outside the branch below, so ConnectAction always
        // receives the same launcher.
        val vpnPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            VpnPermissionResult(activity)
        }

        // Restarts on a change of username or enabled flag, cancelling the previous sync run, so
        // usage figures follow the current account.
        LaunchedEffect(loggedUsername, isAccountEnabled) {
            AccountSyncBlock(activity, loggedUsername, isAccountEnabled, onUsedBytesChanged = { usedBytes = it }, onTotalBytesChanged = { totalBytes = it })
        }

        // Null and blank both show the auth screen, so clearing the username is enough to leave
        // the dashboard.
        if (loggedUsername.isNullOrBlank()) {
            AuthScreen(
                isLoadingAuth = isLoadingAuth,
                authFeedback = authFeedback,
                authIsError = authIsError,
                onSubmit = AuthSubmitAction(scope, onAuthFeedbackChanged = { authFeedback = it }, onAuthIsErrorChanged = { authIsError = it }, activity = activity, isLoading = { isLoadingAuth = it }, onAccountEnabledChanged = { isAccountEnabled = it }, onUsedBytesChanged = { usedBytes = it }, onTotalBytesChanged = { totalBytes = it }, onLoggedUsernameChanged = { loggedUsername = it }),
                onRegister = AuthRegisterAction(scope, onAuthFeedbackChanged = { authFeedback = it }, onAuthIsErrorChanged = { authIsError = it }, activity = activity, isLoading = { isLoadingAuth = it }, onAccountEnabledChanged = { isAccountEnabled = it }, onTotalBytesChanged = { totalBytes = it }, onLoggedUsernameChanged = { loggedUsername = it })
            )
        } else {
            // Reached only with a non-blank username, so orEmpty() never yields an empty name
            // here. The telemetrySnapshot lambdas read the state when invoked, not the value
            // captured at composition.
            DashboardScreen(
                username = loggedUsername.orEmpty(),
                isEnabled = isAccountEnabled,
                usedBytes = usedBytes,
                totalBytes = totalBytes,
                state = telemetry,
                selectedProtocol = selectedProtocol,
                onProtocolSelected = SelectProtocolAction(activity, telemetrySnapshot = { telemetry }, onSelectedProtocolChanged = { selectedProtocol = it }),
                onConnect = ConnectAction(activity, scope, telemetrySnapshot = { telemetry }, vpnPermissionLauncher = vpnPermissionLauncher, onUsedBytesChanged = { usedBytes = it }, onAccountEnabledChanged = { isAccountEnabled = it }, onTotalBytesChanged = { totalBytes = it }, selectedProtocol = selectedProtocol),
                onDisconnect = DisconnectAction(scope, activity, isEnabledChanged = { isAccountEnabled = it }, usedBytesChanged = { usedBytes = it }, totalBytesChanged = { totalBytes = it }),
                onLogout = LogoutAction(activity, telemetrySnapshot = { telemetry }, onLoggedUsernameChanged = { loggedUsername = it })
            )
        }
    }
}
