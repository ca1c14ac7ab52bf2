/*
 * Binds one option; invoking it passes that option to onSelect first, then calls onDismiss.
 */
package com.talratec.fluxvpn.ui.screens

import com.talratec.fluxvpn.api.ProtocolOption

internal class ProtocolSelectionOptionClick(
    private val onSelect: (ProtocolOption) -> Unit,
    private val option: ProtocolOption,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(option)
        onDismiss()
    }
}
