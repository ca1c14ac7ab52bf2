package com.talratec.fluxvpn.ui.screens

/** Callback vacío usado por [RecessedInputField]. */
internal object RecessedInputFieldNoOp : () -> Unit {
    /**
     * Has no effect, so callers can pass it where nothing should happen.
     */
    override fun invoke() {}
}
