package com.talratec.fluxvpn.ui.screens

/** Invoca `onRefreshSuffix` solo si está definido. */
internal class RecessedInputFieldRefresh(
    private val onRefreshSuffix: (() -> Unit)?,
) : () -> Unit {
    /**
     * A null callback makes this do nothing rather than throw.
     */
    override fun invoke() {
        onRefreshSuffix?.invoke()
    }
}
