/*
 * Wraps OutlinedTextField in the app's recessed look: one line of monospace text, a 14 dp rounded
 * outline, and the same trough color whether focused or not. The keyboard shows a Done key whose
 * action runs onDone. A refresh icon is added only when onRefreshSuffix is given; the dashboard
 * uses the field read-only with that icon, and the sign-in screen uses it editable with onDone.
 */
package com.talratec.fluxvpn.ui.screens

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import com.talratec.fluxvpn.ui.theme.FluxColors

/** Campo de texto hundido; con [onRefreshSuffix] muestra un botón de actualizar al final. */
@Composable
internal fun RecessedInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    readOnly: Boolean = false,
    onDone: () -> Unit = RecessedInputFieldNoOp,
    onRefreshSuffix: (() -> Unit)? = null,
) {
    // When onRefreshSuffix is null, trailingIcon is null too, so the field keeps no empty icon
    // slot.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        readOnly = readOnly,
        singleLine = true,
        textStyle = TextStyle(fontFamily = FontFamily.Monospace),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        trailingIcon = onRefreshSuffix?.let {
            {
                // The description "Actualizar" is also how the account tests find this button.
                IconButton(onClick = RecessedInputFieldRefresh(it)) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Actualizar", tint = FluxColors.CyberCyan)
                }
            }
        },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = FluxColors.TroughRecessed,
            unfocusedContainerColor = FluxColors.TroughRecessed,
            focusedBorderColor = FluxColors.BioEmerald,
            unfocusedBorderColor = FluxColors.InputBorder,
            focusedTextColor = FluxColors.TextPrimary,
            unfocusedTextColor = FluxColors.TextPrimary,
            focusedLabelColor = FluxColors.TextSecondary,
            unfocusedLabelColor = FluxColors.TextMuted,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}
