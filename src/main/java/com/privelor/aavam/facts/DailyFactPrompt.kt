/*
 * Renders a dismissible card that asks one question about the user's partner and takes a typed
 * answer, driven entirely by DailyFactViewModel. The composable calls the view model's start, then
 * redraws from its state: visibility, partner name, prompt, draft and busy flag. Skip, typing and
 * save go straight back to the view model, so the card keeps no state of its own.
 */
package com.privelor.aavam.facts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

/** Card prompting the user to answer a fact about their partner; shown only while the state is visible. */
@Composable
fun DailyFactCard(vm: DailyFactViewModel) {
    // Keyed on Unit, so start runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.start() }
    // Collection pauses while the lifecycle is below STARTED, so state changes are picked up only
    // while the screen is at least started.
    val state by vm.state.collectAsStateWithLifecycle()
    // Returning before any layout means a hidden card takes no space, trailing spacer included.
    if (!state.visible) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(sageLight, AuraShape.card)
            .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Caption("About ${state.partnerName}")
            Text("✕", color = mutedText, fontSize = 14.sp, modifier = Modifier.clickable { vm.skip() })
        }
        Spacer(Modifier.height(8.dp))
        Text(state.prompt, color = softText, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
        Spacer(Modifier.height(12.dp))
        AuraTextField(state.draft, vm::onDraftChange, Modifier.fillMaxWidth().height(72.dp), placeholder = "Type an answer, or skip for now", singleLine = false)
        Spacer(Modifier.height(10.dp))
        // A draft of only spaces, such as "  ", fails isNotBlank and keeps Save disabled, as does
        // a save still in progress.
        AuraButton("Save", onClick = vm::save, enabled = state.draft.isNotBlank() && !state.busy, loading = state.busy)
    }
    Spacer(Modifier.height(1.dp))
}
