/*
 * Draws the sign-in and sign-up screen and reports what the user asks for through two callbacks.
 * One username field feeds both actions: INICIAR SESIÓN and the keyboard's Done key pass it to
 * onSubmit, while CREAR CUENTA passes it with the slider's quota to onRegister. The caller owns
 * isLoadingAuth and the feedback, so both buttons stay disabled while a request runs and the
 * outcome comes back as authFeedback. fluxScreen is shared with the dashboard; it applies the
 * system-bar insets outside the scroll and the 24 dp padding inside it, so the padding scrolls
 * with the content.
 */
package com.talratec.fluxvpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talratec.fluxvpn.api.PricingCalculator
import com.talratec.fluxvpn.ui.theme.FluxColors
import kotlin.math.roundToInt

/** The dark, scrolling frame of a whole screen. */
@Composable
internal fun Modifier.fluxScreen(): Modifier = fillMaxSize()
    .background(FluxColors.ObsidianBase)
    .systemBarsPadding()
    .verticalScroll(rememberScrollState())
    .padding(24.dp)

/** Inicio de sesión con un nombre existente, o creación de una cuenta con su cuota y su precio. */
@Composable
fun AuthScreen(
    isLoadingAuth: Boolean,
    authFeedback: String?,
    authIsError: Boolean,
    onSubmit: (String) -> Unit,
    onRegister: (String, Int) -> Unit,
) {
    // Both values live only while this screen is in composition, so leaving and reopening the
    // screen starts again from an empty name.
    var username by remember { mutableStateOf("") }
    // Starts at the lowest quota, so the price lines below always have a value in range.
    var selectedGb by remember { mutableIntStateOf(PricingCalculator.MIN_GB) }
    Column(
        modifier = Modifier.fluxScreen(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("// FLUX VPN+", color = FluxColors.BioEmerald, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 24.sp)
        Text("Inicia sesión con tu usuario o crea una cuenta nueva.", color = FluxColors.TextSecondary)
        // The Done key is not tied to the button's enabled flag, so the lambda checks
        // isLoadingAuth itself; without that check, Done could send a second request while one is
        // running.
        RecessedInputField(
            value = username,
            onValueChange = { username = it },
            label = "Nombre de usuario",
            onDone = { if (!isLoadingAuth) onSubmit(username) },
        )
        Button(
            onClick = { onSubmit(username) },
            enabled = !isLoadingAuth,
            colors = ButtonDefaults.buttonColors(containerColor = FluxColors.BioEmerald, contentColor = FluxColors.TextPrimary),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("INICIAR SESIÓN") }

        Text("// NUEVA CUENTA", color = FluxColors.CyberCyan, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        Text("Cuota: $selectedGb GB", color = FluxColors.TextPrimary)
        // steps counts the stops between the two ends, so MAX_GB - MIN_GB - 1 gives one stop per
        // whole gigabyte: a range of 1 to 5 would give 3 steps and stops at 1, 2, 3, 4 and 5. The
        // slider reports a float, and roundToInt turns it back into a whole quota.
        Slider(
            value = selectedGb.toFloat(),
            onValueChange = { selectedGb = it.roundToInt() },
            valueRange = PricingCalculator.MIN_GB.toFloat()..PricingCalculator.MAX_GB.toFloat(),
            steps = PricingCalculator.MAX_GB - PricingCalculator.MIN_GB - 1,
            colors = SliderDefaults.colors(thumbColor = FluxColors.BioEmerald, activeTrackColor = FluxColors.BioEmerald, inactiveTrackColor = FluxColors.InputBorder),
        )
        // Total, price per GB and discount are recomputed from selectedGb on each recomposition,
        // so they follow the slider as it moves.
        Text("Total: ${PricingCalculator.calculateTotalCup(selectedGb)} CUP", color = FluxColors.TextPrimary, fontWeight = FontWeight.Bold)
        Text(
            "${PricingCalculator.calculateCupPerGb(selectedGb)} CUP/GB · Descuento ${PricingCalculator.calculateDiscountPercent(selectedGb)}%",
            color = FluxColors.TextSecondary,
        )
        // Registration sends the same username that sign-in uses; any check on that name is left
        // to onRegister.
        OutlinedButton(
            onClick = { onRegister(username, selectedGb) },
            enabled = !isLoadingAuth,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = FluxColors.CyberCyan),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("CREAR CUENTA") }

        if (isLoadingAuth) {
            Text("// PROCESANDO...", color = FluxColors.SignalAmber, fontFamily = FontFamily.Monospace)
        }
        // The message shows only when it is non-null, in coral when authIsError is set and in the
        // secondary color otherwise.
        authFeedback?.let {
            Text(it, color = if (authIsError) FluxColors.DangerCoral else FluxColors.TextSecondary)
        }
    }
}
