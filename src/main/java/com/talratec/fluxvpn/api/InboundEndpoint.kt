/*
 * Immutable record of one endpoint: its raw URL, protocol, host, port and labels.
 */
package com.talratec.fluxvpn.api

data class InboundEndpoint(
    val rawUrl: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val remark: String,
    val transportLabel: String,
)
