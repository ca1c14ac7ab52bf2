/*
 * Lists the selectable connection routes, each with an id, display texts and a target port that is
 * null for automatic selection.
 */
package com.talratec.fluxvpn.api

enum class ProtocolOption(
    val id: String,
    val title: String,
    val subtitle: String,
    val targetPort: Int?,
) {
    AUTO("auto", "Automático", "Selección inteligente de ruta (Recomendado)", null),
    TLS_4443("tls_4443", "Ruta Segura (TLS · 4443)", "VLESS con cifrado TLS y ECH", 4443),
    WS_801("ws_801", "Ruta Directa (WS · 801)", "VLESS WebSocket directo", 801),
    WG_30512("wg_30512", "Túnel Rápido (UDP · 30512)", "WireGuard ultra baja latencia", 30512);

    companion object {
        /**
         * Ids match case-insensitively, and unknown ids fall back to AUTO.
         */
        fun fromId(id: String): ProtocolOption = entries.firstOrNull { it.id.equals(id, true) } ?: AUTO
    }
}
