/*
 * Renders a question round from a PairRoundViewModel's state flow and picks its content by the
 * current stage. While loading, only a loading screen is shown. Otherwise a fixed header sits
 * above a scrolling column whose body depends on the stage, with stage-specific controls below it.
 * In the answering stage, the text field edits the current answer through updateAnswer, and Back
 * and Next/Submit call previousQuestion and nextQuestion. The view model owns the question index,
 * the answers, the busy flag and the error. The waiting and revealed stages only offer a way back
 * through onBack.
 */
package com.privelor.aavam.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

/**
 * The per-couple question round. Questions are answered one at a time;
 * once the answers are sent, the screen waits until the intro about the
 * other person is revealed.
 */
@Composable
fun PairRoundScreen(
    vm: PairRoundViewModel,
    onBack: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so the
    // screen follows the view model's state while it is visible.
    val ui by vm.state.collectAsStateWithLifecycle()
    val state = ui.stage

    // Returning early means neither the scaffold nor the header is composed while loading.
    if (state is PairRoundStage.Loading) {
        LoadingScreen()
        return
    }

    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Header(onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding(),
        ) {
            // The Loading branch only keeps the when exhaustive, because that stage has already
            // returned above.
            when (state) {
                is PairRoundStage.Answering -> Asking(state)
                PairRoundStage.Waiting -> Waiting()
                is PairRoundStage.Revealed -> Revealed(state.intro)
                PairRoundStage.Loading -> Unit
            }
        }
        if (state is PairRoundStage.Answering) {
            val index = state.index
            // Relies on answers holding one entry for each question index.
            val current = state.answers[index]
            AuraTextField(
                value = current,
                onValueChange = vm::updateAnswer,
                modifier = Modifier.fillMaxWidth().height(120.dp),
                placeholder = "Your answer",
                singleLine = false,
            )
            Spacer(Modifier.height(8.dp))
            // The hint and the button's enabled check both use the trimmed length with a threshold
            // of 5. For example, "  hi  " trims to 2, so the hint shows and Next stays disabled,
            // while "Hello" shows "5 characters" and enables it.
            Caption(
                if (current.trim().length < 5) "A sentence is plenty."
                else "${current.trim().length} characters",
            )
            Spacer(Modifier.height(12.dp))
            ErrorNote(ui.error)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Back appears only from the second question on. At index 0 a 1dp spacer keeps two
                // children in the SpaceBetween row.
                if (index > 0) {
                    Text(
                        "Back",
                        color = softText,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .padding(vertical = 14.dp)
                            .clickable(onClick = vm::previousQuestion),
                    )
                } else {
                    Spacer(Modifier.size(1.dp))
                }
                // The start padding separates the button from Back only when Back is present, and
                // the weight lets the button take the rest of the row.
                Box(Modifier.weight(1f).padding(start = if (index > 0) 12.dp else 0.dp)) {
                    // Both labels call nextQuestion, so the view model decides whether to advance
                    // or send. With 3 questions, index 2 equals lastIndex and shows Submit. While
                    // busy, the button is disabled and shows loading, so another tap cannot call
                    // nextQuestion.
                    AuraButton(
                        if (index == state.questions.lastIndex) "Submit" else "Next",
                        onClick = vm::nextQuestion,
                        enabled = current.trim().length >= 5 && !ui.busy,
                        loading = ui.busy,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // After sending there is nothing to edit, so these stages get only a way back to the chat.
        if (state is PairRoundStage.Waiting || state is PairRoundStage.Revealed) {
            AuraButton("Back to chat", onClick = onBack)
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun Header(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(32.dp).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Text("‹", color = softText, fontSize = 24.sp)
        }
    }
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun Asking(state: PairRoundStage.Answering) {
    Spacer(Modifier.height(4.dp))
    // The index is zero-based, so index 0 of 3 questions reads "Question 1 of 3".
    Caption("Question ${state.index + 1} of ${state.questions.size}")
    Spacer(Modifier.height(10.dp))
    Title(state.questions[state.index].text)
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun Waiting() {
    Spacer(Modifier.height(48.dp))
    Title("Answers sent.")
    Spacer(Modifier.height(12.dp))
    BodyText(
        "As soon as they've answered too, you'll each see something written about the other. " +
            "Nothing is shared until then.",
    )
    Spacer(Modifier.height(20.dp))
    Caption("We'll let you know. Nothing to wait around for.")
}

@Composable
private fun Revealed(intro: String) {
    Spacer(Modifier.height(40.dp))
    Caption("Who they are")
    Spacer(Modifier.height(14.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .background(sageLight, AuraShape.card)
            .padding(20.dp),
    ) {
        // An empty or whitespace-only intro falls back to fixed text, so the card is never blank.
        Text(
            text = intro.ifBlank { "You both answered — nothing further to add right now." },
            color = softText,
            fontSize = 17.sp,
            lineHeight = 26.sp,
        )
    }
    Spacer(Modifier.height(24.dp))
}
