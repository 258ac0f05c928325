package com.privelor.aavam.ui.theme

import androidx.compose.ui.graphics.Color

// Base palette.
val sageGreen = Color(0xFF849C8A)
val sageDark = Color(0xFF6B8271)
val sageLight = Color(0xFFF0F3EF)
val offWhite = Color(0xFFFAF9F6)
val softText = Color(0xFF333333)
val mutedText = Color(0xFF888888)
val lineColor = Color(0xFFE4E2DC)

// Error accent.
val terracotta = Color(0xFFB5715A)

// ── Avatar tiers ──
val tierRare = Color(0xFFC8A15A)
/**
 * Aliases sageGreen, so changing the base green changes this tier too.
 */
val tierSolid = sageGreen
val tierStandard = Color(0xFFB9C2BA)
