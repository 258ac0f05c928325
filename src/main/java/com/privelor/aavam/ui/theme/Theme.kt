/*
 * Builds a light Material 3 color scheme from the base palette and wraps content in MaterialTheme
 * with it and the app Typography.
 */
package com.privelor.aavam.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep lightColorScheme defaults, so only these follow the palette.
 */
private val AuraColors = lightColorScheme(
    primary = sageGreen,
    onPrimary = Color.White,
    primaryContainer = sageLight,
    background = offWhite,
    onBackground = softText,
    surface = Color.White,
    onSurface = softText,
    error = terracotta,
    onError = Color.White,
    outline = lineColor,
)

@Composable
fun AavamTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AuraColors, typography = Typography, content = content)
}
