/*
 * Shows an optional intake overlay driven by the state of a FactsIntakeViewModel. The overlay
 * collects that state, starts the view model once, and switches between a chooser of
 * FactsChooserOption entries and a screen that asks one question at a time. User actions go back
 * to the view model through method references, and the view model's next emitted stage recomposes
 * the overlay. When the stage becomes Nothing or Done, the caller gets control back through
 * onDone.
 */
package com.privelor.aavam.facts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.ChoiceCard
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.offWhite

/**
 * The optional facts intake overlay.
 *
 * Starts [vm] once, shows either the option chooser or the current question
 * depending on the stage, and calls [onDone] as soon as the stage is
 * `Nothing` or `Done`.
 */
@Composable
fun FactsIntakeOverlay(vm: FactsIntakeViewModel = viewModel(), onDone: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and the delegate reads the latest
    // value on each recomposition.
    val state by vm.state.collectAsStateWithLifecycle()

    // The Unit key runs start once for each time the overlay enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.start() }
    // Keyed on the stage value, this check runs again only when the new stage is unequal to the
    // previous one, so onDone fires once per such change.
    LaunchedEffect(state.stage) {
        // `Nothing` and `Done` render no UI of their own, so hand control
        // back right away.
        if (state.stage is FactsIntakeStage.Nothing || state.stage is FactsIntakeStage.Done) {
            onDone()
        }
    }

    // Binding the stage to a local lets each branch smart-cast it and read that branch's fields.
    when (val stage = state.stage) {
        is FactsIntakeStage.Choosing -> Box(modifier = Modifier.fillMaxSize().background(offWhite)) {
            ChooserContent(
                partnerName = stage.partnerName,
                onChoose = vm::choose,
            )
        }
        is FactsIntakeStage.Answering -> Box(modifier = Modifier.fillMaxSize().background(offWhite)) {
            AnsweringContent(
                stage = stage,
                busy = state.loading,
                onAnswerChange = vm::onAnswerChange,
                onNext = vm::next,
                onStopEarly = vm::stopEarly,
            )
        }
        // Other stages render nothing; the LaunchedEffect above handles them.
        else -> {}
    }
}

@Composable
private fun ChooserContent(
    partnerName: String,
    onChoose: (FactsChooserOption) -> Unit,
) {
    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Spacer(Modifier.height(24.dp))
        Title("Want to tell me a bit about $partnerName?")
        Spacer(Modifier.height(10.dp))
        BodyText(
            "A few quick things — what they like, what to avoid — so I can be " +
                "specific later instead of asking you every time. Nothing here is " +
                "ever visible to $partnerName.",
        )
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards follow the enum's declaration order; for example, an option with label L and
            // count 5 reads "L (5 questions)", while SKIP shows its label alone.
            FactsChooserOption.entries.forEach { option ->
                val label = if (option == FactsChooserOption.SKIP) option.label
                else "${option.label} (${option.count} questions)"
                // No card is ever marked selected, because a tap hands the option to onChoose at
                // once.
                ChoiceCard(
                    text = label,
                    selected = false,
                    onClick = { onChoose(option) },
                )
            }
        }
    }
}

@Composable
private fun AnsweringContent(
    stage: FactsIntakeStage.Answering,
    busy: Boolean,
    onAnswerChange: (String) -> Unit,
    onNext: () -> Unit,
    onStopEarly: () -> Unit,
) {
    // The index must lie within both prompts and answers; with 4 prompts, lastIndex is 3, so index
    // 3 labels the button "Done".
    val isLast = stage.index == stage.prompts.lastIndex
    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Spacer(Modifier.height(24.dp))
        // The index is zero-based, so index 0 of 4 prompts reads "Question 1 of 4".
        BodyText("Question ${stage.index + 1} of ${stage.prompts.size}", muted = false)
        Spacer(Modifier.height(8.dp))
        Title(stage.prompts[stage.index])
        Spacer(Modifier.height(6.dp))
        BodyText("Leave it blank if nothing comes to mind — that's fine.")
        Spacer(Modifier.height(20.dp))
        // Only the current question's answer is shown and edited.
        AuraTextField(
            value = stage.answers[stage.index],
            onValueChange = onAnswerChange,
            placeholder = "Type an answer, or leave this blank",
        )
        Spacer(Modifier.height(24.dp))
        // The same onNext handles both Next and Done, and the view model decides what follows;
        // busy drives the button's loading state.
        AuraButton(text = if (isLast) "Done" else "Next", onClick = onNext, loading = busy)
        Spacer(Modifier.height(14.dp))
        // "Stop here" is not clickable while busy.
        BodyText(
            "Stop here",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy, onClick = onStopEarly)
                .padding(vertical = 8.dp),
            muted = true,
        )
    }
}
