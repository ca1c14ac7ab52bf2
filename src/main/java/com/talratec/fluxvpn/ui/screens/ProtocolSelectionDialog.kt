/*
 * Lists every ProtocolOption as a tappable row with a radio mark, and marks the row whose option
 * equals selected. The dialog only reports taps. Each row's handler is built from onSelect, its
 * option and onDismiss, while the outside tap and CERRAR both use a handler built from onDismiss
 * alone. The caller keeps the chosen option and the flag that shows the dialog.
 */
package com.talratec.fluxvpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talratec.fluxvpn.api.ProtocolOption
import com.talratec.fluxvpn.ui.theme.FluxColors

/** Lista de protocolos; la opción elegida va marcada. */
@Composable
internal fun ProtocolSelectionDialog(
    selected: ProtocolOption,
    onSelect: (ProtocolOption) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = ProtocolSelectionDismiss(onDismiss),
        confirmButton = {
            TextButton(onClick = ProtocolSelectionDismiss(onDismiss)) { Text("CERRAR", color = FluxColors.TextSecondary) }
        },
        title = { Text("// PROTOCOLO", fontFamily = FontFamily.Monospace, color = FluxColors.TextPrimary) },
        containerColor = FluxColors.CharcoalSurface,
        text = {
            Column {
                // entries follows the enum's declaration order, so a new option appears as a row
                // in that position.
                ProtocolOption.entries.forEach { option ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = ProtocolSelectionOptionClick(onSelect, option, onDismiss))
                            .padding(vertical = 6.dp),
                    ) {
                        // With onClick set to null, the radio is only a mark and takes no taps of
                        // its own. The row's clickable handles the choice, so a tap on the text
                        // and a tap on the mark do the same thing.
                        RadioButton(
                            selected = option == selected,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = FluxColors.BioEmerald, unselectedColor = FluxColors.TextMuted),
                        )
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(option.title, color = FluxColors.TextPrimary)
                            Text(option.subtitle, color = FluxColors.TextSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
    )
}
