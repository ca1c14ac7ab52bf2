/*
 * Shows the signed-in account and the tunnel from values the caller passes in, and turns each tap
 * into a callback: refresh, connect or disconnect, protocol change and logout. The tunnel part
 * reads one TunnelTelemetry snapshot, and its state decides whether the switch shows on or busy
 * and whether the live route lines appear. Only the open or closed flag of the protocol dialog is
 * kept here; the chosen protocol comes from the caller. Bytes and uptime are formatted by the two
 * helpers at the end with Locale.US, so the decimal separator stays a dot on any device.
 */
package com.talratec.fluxvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talratec.fluxvpn.api.ProtocolOption
import com.talratec.fluxvpn.ui.components.Tactile3DSwitch
import com.talratec.fluxvpn.ui.theme.FluxColors
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry
import java.util.Locale

/** Panel de la cuenta: uso, estado del túnel, switch de conexión y protocolo. */
@Composable
fun DashboardScreen(
    username: String,
    isEnabled: Boolean,
    usedBytes: Long,
    totalBytes: Long,
    state: TunnelTelemetry,
    selectedProtocol: ProtocolOption,
    onProtocolSelected: (ProtocolOption) -> Unit,
    onConnect: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
) {
    var showProtocolDialog by remember { mutableStateOf(false) }
    val connected = state.state == TunnelState.CONNECTED
    Column(
        modifier = Modifier.fluxScreen(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The name is shown read-only, so edits are dropped; the refresh icon inside the field
        // calls onRefresh.
        RecessedInputField(value = username, onValueChange = {}, label = "Usuario", readOnly = true, onRefreshSuffix = onRefresh)
        Text(
            if (isEnabled) "Cuenta habilitada" else "Cuenta pendiente de activación",
            color = if (isEnabled) FluxColors.BioEmerald else FluxColors.SignalAmber,
        )
        Text("Uso: ${formatBytes(usedBytes)} de ${formatBytes(totalBytes)}", color = FluxColors.TextPrimary)
        // The division is guarded: a zero total gives an empty bar, and use above the quota is
        // held at full. With 1.5 GiB used of 10 GiB, the bar sits at 0.15.
        LinearProgressIndicator(
            progress = { if (totalBytes > 0) (usedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f },
            color = FluxColors.BioEmerald,
            trackColor = FluxColors.TroughRecessed,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(state.statusHeadline, color = FluxColors.CyberCyan, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(state.statusDetail, color = FluxColors.TextSecondary)
        // The switch gets onConnect whether it is on or off, so that one callback must tell a
        // connect from a disconnect. It shows busy only in VERIFYING_ACCOUNT and PROBING_INBOUNDS.
        Tactile3DSwitch(
            isOn = connected,
            isBusy = state.state == TunnelState.VERIFYING_ACCOUNT || state.state == TunnelState.PROBING_INBOUNDS,
            onToggle = onConnect,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        if (connected) {
            // Falls back to the status detail when the telemetry has no active endpoint.
            Text("Ruta: ${state.activeEndpoint?.transportLabel ?: state.statusDetail}", color = FluxColors.TextPrimary)
            Text("Tiempo: ${formatUptime(state.connectedSeconds)}", color = FluxColors.TextPrimary)
            Text("↓ ${formatBytes(state.downloadBps)}/s · ↑ ${formatBytes(state.uploadBps)}/s", color = FluxColors.TextPrimary)
            Text("Latencia: ${state.latencyMs} ms", color = FluxColors.TextPrimary)
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("Protocolo: ${selectedProtocol.title}", color = FluxColors.TextPrimary, modifier = Modifier.weight(1f))
            TextButton(onClick = { showProtocolDialog = true }) { Text("CAMBIAR", color = FluxColors.CyberCyan) }
        }
        TextButton(onClick = onLogout, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("CERRAR SESIÓN", color = FluxColors.DangerCoral)
        }
    }
    // The dialog sits outside the Column, so it adds nothing to the scrolled content; dismissing
    // it only clears the local flag.
    if (showProtocolDialog) {
        ProtocolSelectionDialog(selectedProtocol, onProtocolSelected, onDismiss = { showProtocolDialog = false })
    }
}

/**
 * Divides by powers of 1024 but labels the result GB, MB or KB: 1610612736 bytes give "1.50 GB",
 * 1536 give "1.5 KB", and 1023 stay "1023 B".
 */
private fun formatBytes(bytes: Long): String {
    val gib = 1024.0 * 1024.0 * 1024.0
    return when {
        bytes >= gib -> String.format(Locale.US, "%.2f GB", bytes / gib)
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}

/**
 * Hours do not wrap at a day: 3725 seconds give "01:02:05" and 90000 give "25:00:00".
 */
private fun formatUptime(seconds: Long): String =
    String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
