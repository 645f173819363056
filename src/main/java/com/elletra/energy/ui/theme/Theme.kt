/*
 * Wraps content in MaterialTheme with one fixed light colour scheme built from the Color.kt
 * constants. No dark or dynamic scheme is chosen here, so every caller gets these colours.
 */
package com.elletra.energy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles that are not named here keep lightColorScheme's defaults. background is the only non-white
 * colour written inline rather than taken from Color.kt.
 */
private val LightColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = PrimarySoft,
    onPrimaryContainer = PrimaryDark,
    secondary = Accent,
    onSecondary = Color.White,
    tertiary = Blue,
    background = Color(0xFFF4F7FC),
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    outline = Line,
    error = danger,
)

@Composable
fun XiaoQiEnergyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
