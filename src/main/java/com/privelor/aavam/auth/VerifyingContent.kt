/*
 * Draws a centred busy indicator: a thin sage-green spinner above a "Verifying…" label. The
 * AnimatedVisibilityScope receiver means it can only be called inside an AnimatedVisibility
 * content block.
 */
package com.privelor.aavam.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.theme.sageGreen

// =============================================================
// Small composables shared by the auth screens
// =============================================================

@Composable internal fun AnimatedVisibilityScope.VerifyingContent() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A 24dp top gap separates the spinner from whatever sits above the column.
        Spacer(Modifier.height(24.dp))
        // The 2dp stroke keeps the ring thin.
        CircularProgressIndicator(
            color = sageGreen,
            strokeWidth = 2.dp,
        )
        // A 12dp gap keeps the label close to the spinner.
        Spacer(Modifier.height(12.dp))
        BodyText("Verifying…")
    }
}
