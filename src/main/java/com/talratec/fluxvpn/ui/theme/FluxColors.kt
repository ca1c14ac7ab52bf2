package com.talratec.fluxvpn.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Tokens de color centralizados.
 */
object FluxColors {
    // Base cascarón oscuro (Obsidian) + Geometría Deep Map Teal
    val ObsidianBase = Color(0xFF0B0A0C)
    val CharcoalSurface = Color(0xFF161316)
    val DeepMapTeal = Color(0xFF280B10)
    val TroughRecessed = Color(0xFF131013)
    val InputBorder = Color(0xFF2E2226)

    /**
     * BioEmerald and CyberCyan are red tones; Theme maps them to primary and secondary.
     */
    val BioEmerald = Color(0xFFE11D2A)
    val CyberCyan = Color(0xFFFF4B55)
    val SignalAmber = Color(0xFFFFB020)
    val DangerCoral = Color(0xFFFF6B6B)

    // Metal biselado + iluminación superior
    val ThumbTopBevel = Color(0xFF4A4246)
    /**
     * Thumb metals darken from top to bottom to form the bevel.
     */
    val ThumbMidMetal = Color(0xFF2E292C)
    val ThumbBottomMetal = Color(0xFF1C181B)

    val TextPrimary = Color(0xFFF7F4F5)
    val TextSecondary = Color(0xFFA6989D)
    val TextMuted = Color(0xFF6B5B60)
}
