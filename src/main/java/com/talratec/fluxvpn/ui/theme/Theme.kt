/*
 * Supplies a Material 3 dark color scheme built from FluxColors tokens, and FluxVpnTheme wraps
 * content in MaterialTheme with it, so any slot not set here keeps its darkColorScheme default.
 */
package com.talratec.fluxvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorPalette = darkColorScheme(
    primary = FluxColors.BioEmerald,
    onPrimary = Color.White,
    secondary = FluxColors.CyberCyan,
    background = FluxColors.ObsidianBase,
    onBackground = FluxColors.TextPrimary,
    surface = FluxColors.CharcoalSurface,
    onSurface = FluxColors.TextPrimary,
)

@Composable
fun FluxVpnTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorPalette,
        content = content,
    )
}
