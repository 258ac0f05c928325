/*
 * Runs a step-by-step assessment screen from a view model's state flow, collected with lifecycle
 * awareness. The entry composable picks one of three views from that state: a loading screen, a
 * submitting screen, or the current scenario. The scenario view draws the shown options as
 * selectable cards, sends taps to the view model's select, and wires the button to next. When the
 * state reports completion, a launched effect calls the completion callback.
 */
package com.privelor.aavam.assessment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraProgressBar
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ChoiceCard
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen

/**
 * Shows the assessment scenarios one at a time and calls [onComplete] once
 * the assessment has been completed.
 */
@Composable
fun AssessmentScreen(
    onComplete: () -> Unit,
    vm: AssessmentViewModel = viewModel()
) {
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on the complete flag, so the effect restarts only when that flag changes; onComplete
    // therefore runs when it becomes true, not on every recomposition.
    LaunchedEffect(state.complete) {
        if (state.complete) onComplete()
    }

    when {
        state.loading -> LoadingScreen()

        // Completion also maps to the submitting view, so the screen does not fall back to a
        // scenario once the flag is set.
        state.submitting || state.complete -> Submitting()

        else -> QuestionView(state, vm)
    }
}

@Composable
private fun QuestionView(state: AssessmentUiState, vm: AssessmentViewModel) {
    // With no current question (the bank couldn't be read) only the load error is drawn.
    val question = state.current ?: return ScreenScaffold { ErrorNote(state.error) }
    // The scaffold is not made scrollable here because the inner column below does its own
    // vertical scrolling.
    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        AuraProgressBar(progress = state.progress)
        Spacer(Modifier.height(10.dp))
        // The index is zero-based, so index 0 with a total of 5 reads "Scenario 1 of 5".
        Caption("Scenario ${state.index + 1} of ${state.total}")

        Spacer(Modifier.height(28.dp))

        // Weight 1 gives this column the height left between the header and the button, so only
        // the scenario and options scroll while the button stays in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Title(question.scenario)
            Spacer(Modifier.height(24.dp))
            // The index passed to select is the option's position in shownOptions, and selected is
            // matched against that same position.
            state.shownOptions.forEachIndexed { index, option ->
                ChoiceCard(
                    text = option.text,
                    selected = state.selected == index,
                    onClick = { vm.select(index) }
                )
                Spacer(Modifier.height(10.dp))
            }
            ErrorNote(state.error)
        }

        Spacer(Modifier.height(16.dp))
        // The button stays disabled until an option is picked, so next is never reached from here
        // without an answer.
        AuraButton(
            text = if (state.isLast) "Complete profile" else "Next scenario",
            onClick = vm::next,
            enabled = state.selected != null
        )
    }
}

@Composable
private fun Submitting() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(offWhite)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = sageGreen,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.height(24.dp))
        // Every line of text in this view is fixed; nothing from the state is shown.
        Title("Registration complete", centered = true)
        Spacer(Modifier.height(10.dp))
        BodyText("Analysing your compatibility matrix…", centered = true)
    }
}
