/*
 * Enumerates seven tunnel states, three of them prefixed as errors.
 */
package com.talratec.fluxvpn.vpn

enum class TunnelState {
    DISCONNECTED,
    VERIFYING_ACCOUNT,
    PROBING_INBOUNDS,
    CONNECTED,
    ERROR_PENDING_APPROVAL,
    ERROR_DEPLETED,
    ERROR_NETWORK,
}
