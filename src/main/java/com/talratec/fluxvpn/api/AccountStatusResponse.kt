/*
 * Holds an account status reply with flags, an optional reason, identity strings, byte quota,
 * usage and endpoints; omitted fields take defaults.
 */
package com.talratec.fluxvpn.api

data class AccountStatusResponse(
    val success: Boolean,
    val enable: Boolean,
    val reason: String? = null,
    val message: String = "",
    val email: String = "",
    val subId: String = "",
    val totalBytes: Long = 1073741824L,
    val usedBytes: Long = 0L,
    val endpoints: List<InboundEndpoint> = emptyList(),
)
