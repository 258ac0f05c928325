package com.privelor.aavam.ui.theme

import androidx.compose.ui.graphics.Color

// Base palette.
val SageGreen = Color(0xFF849C8A)
val SageDark = Color(0xFF6B8271)
val SageLight = Color(0xFFF0F3EF)
val OffWhite = Color(0xFFFAF9F6)
val SoftText = Color(0xFF333333)
val MutedText = Color(0xFF888888)
val LineColor = Color(0xFFE4E2DC)

// Error accent.
val Terracotta = Color(0xFFB5715A)

// ── Avatar tiers ──
val TierRare = Color(0xFFC8A15A)
/**
 * Aliases SageGreen, so changing the base green changes this tier too.
 */
val TierSolid = SageGreen
val TierStandard = Color(0xFFB9C2BA)
