/*
 * Wraps the dismiss callback in a function object that forwards to it.
 */
package com.talratec.fluxvpn.ui.screens

internal class ProtocolSelectionDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
