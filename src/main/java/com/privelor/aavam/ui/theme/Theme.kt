package com.privelor.aavam.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme only; roles not listed keep lightColorScheme defaults, and no dark variant is
 * supplied.
 */
private val AuraColors = lightColorScheme(
    primary = SageGreen,
    onPrimary = Color.White,
    primaryContainer = SageLight,
    background = OffWhite,
    onBackground = SoftText,
    surface = Color.White,
    onSurface = SoftText,
    error = Terracotta,
    onError = Color.White,
    outline = LineColor,
)

@Composable
fun AavamTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AuraColors, typography = Typography, content = content)
}
