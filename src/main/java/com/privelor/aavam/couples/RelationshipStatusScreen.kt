/*
 * Renders the relationship-status choice from two sources. The view model's state flow supplies
 * the error text and the busy flag, and a local remembered selection holds whichever card the user
 * tapped. The cards only change that local value. Nothing reaches the view model until Continue is
 * pressed, which passes the selection and the onChosen callback to chooseStatus.
 */
package com.privelor.aavam.couples

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.ChoiceCard
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title

/**
 * Asks whether the user is single, in a relationship, or married, and hands
 * the choice to [RelationshipViewModel.chooseStatus] when they continue.
 */
@Composable
fun RelationshipStatusScreen(onChosen: () -> Unit, vm: RelationshipViewModel) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started.
    val state by vm.state.collectAsStateWithLifecycle()
    // Nothing is selected until the user taps a card; Continue stays
    // disabled until then.
    var selected by remember { mutableStateOf<RelationshipStatus?>(null) }

    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Spacer(Modifier.height(24.dp))
        Title("Where are you right now?")
        Spacer(Modifier.height(10.dp))
        BodyText(
            "This decides what the app does for you — meeting new people, or understanding the person you're already with. You can't switch back and forth, so answer for where things actually stand.",
        )
        Spacer(Modifier.height(28.dp))

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A card counts as selected when the local value equals its enum constant, and tapping
            // another card replaces that value, so only one card can be selected at a time.
            ChoiceCard(
                text = "Single — I'm here to meet someone",
                selected = selected == RelationshipStatus.SINGLE,
                onClick = { selected = RelationshipStatus.SINGLE },
            )
            ChoiceCard(
                text = "In a relationship, not married",
                selected = selected == RelationshipStatus.COMMITTED,
                onClick = { selected = RelationshipStatus.COMMITTED },
            )
            ChoiceCard(
                text = "Married",
                selected = selected == RelationshipStatus.MARRIED,
                onClick = { selected = RelationshipStatus.MARRIED },
            )
        }

        // Shows whatever error the view model last put in its state.
        ErrorNote(state.error)

        Spacer(Modifier.height(28.dp))
        // The onClick lambda is kept across recompositions and rebuilt only when vm or onChosen
        // changes. It still sees the latest choice because it reads selected through its state
        // holder at click time. The button shows its loading look while state.busy is true.
        AuraButton(
            text = "Continue",
            onClick = remember(vm, onChosen) {
                {
                    // Copying the delegated property into a local lets the null check smart-cast
                    // it to a non-null status.
                    val chosen = selected
                    if (chosen != null) vm.chooseStatus(chosen, onChosen)
                }
            },
            enabled = selected != null,
            loading = state.busy,
        )
    }
}
