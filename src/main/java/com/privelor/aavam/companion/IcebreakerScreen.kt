/*
 * Renders the icebreaker screen entirely from caller-held values: the IcebreakerState flags pick
 * which body is shown, while the draft, sending flag and error are passed in and user actions go
 * back out through the three callbacks. The composable keeps no state of its own apart from scroll
 * position. The body sits in a scrolling area. The controls below it depend on the same flags: a
 * continue button once the answers are revealed, and the answer field and send button until the
 * user's answer is recorded.
 */
package com.privelor.aavam.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

/**
 * The pre-chat icebreaker: both answer the same question, blind to each other. Three
 * states — asking, waiting on the other, revealed.
 */
@Composable
fun IcebreakerScreen(
    otherName: String,
    state: IcebreakerState,
    draft: String,
    sending: Boolean,
    error: String?,
    onDraftChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onContinue: () -> Unit,
) {
    // Scaffold scrolling is turned off so only the inner Column scrolls; its weight(1f) gives the
    // body the leftover height and keeps the controls after it on screen, while imePadding lifts
    // the content above the keyboard.
    ScreenScaffold(scrollable = false) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding(),
        ) {
            // The order of checks matters: revealed is tested before answered, so a revealed state
            // shows the reveal view whatever answered holds.
            when {
                state.revealed -> Revealed(otherName, state)
                state.answered -> Waiting(otherName)
                else -> Asking(otherName, state.question)
            }
        }

        // The continue button is the only way forward from the reveal view and appears only after
        // the reveal.
        if (state.revealed) {
            AuraButton(text = "Continue to chat", onClick = onContinue)
            Spacer(Modifier.height(8.dp))
        }
        // The input area is tied to answered, not revealed, so it disappears as soon as the state
        // reports the user's answer, even while the other person's reply is still pending.
        if (!state.answered) {
            AuraTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.fillMaxWidth().height(140.dp),
                placeholder = "Your answer",
                singleLine = false,
            )
            Spacer(Modifier.height(8.dp))
            // Trimmed length ignores surrounding whitespace: "   hi there   " counts as 8, so the
            // hint shows and sending stays disabled; at 10 or more the caption shows the count.
            val count = draft.trim().length
            Caption(if (count < 10) "A sentence or two is plenty." else "$count characters")
            Spacer(Modifier.height(12.dp))
            ErrorNote(error)
            // Besides the 10-character minimum, sending also blocks the button, so a second submit
            // cannot fire while one is in flight.
            AuraButton(
                text = "Send answer",
                onClick = onSubmit,
                enabled = count >= 10 && !sending,
                loading = sending,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun Asking(otherName: String, question: String) {
    Spacer(Modifier.height(8.dp))
    Caption("One question first")
    Spacer(Modifier.height(10.dp))
    Title("You and $otherName get the same question.")
    Spacer(Modifier.height(12.dp))
    BodyText(
        "Neither of you sees the other's answer until you've both replied. There's no advantage in going second."
    )
    Spacer(Modifier.height(28.dp))
    QuestionCard(question)
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun Waiting(otherName: String) {
    Spacer(Modifier.height(48.dp))
    Title("Answer sent.")
    Spacer(Modifier.height(12.dp))
    BodyText(
        "You'll both see each other's answers as soon as $otherName replies. Nothing is shared until then — not even that you've answered."
    )
    Spacer(Modifier.height(20.dp))
    Caption("We'll let you know. There's nothing to wait around for.")
}

@Composable
private fun Revealed(otherName: String, state: IcebreakerState) {
    Spacer(Modifier.height(40.dp))
    Caption("Why you two")
    Spacer(Modifier.height(14.dp))
    // A blank insight, including whitespace only, falls back to the generic sentence so this
    // headline is never empty.
    Text(
        text = state.insight.ifBlank {
            "You scored well together across the questions you both answered."
        },
        color = softText,
        fontSize = 22.sp,
        lineHeight = 32.sp,
    )
    Spacer(Modifier.height(36.dp))
    BodyText("You answered $otherName's question, and they answered yours.")
    Spacer(Modifier.height(28.dp))
    // The user's own answer always comes first under the label "You", then the other person's
    // answer under their name.
    Answer("You", state.mine)
    Spacer(Modifier.height(20.dp))
    Answer(otherName, state.theirs)
    Spacer(Modifier.height(28.dp))
}

@Composable
private fun QuestionCard(question: String) {
    // The question is shown as a full-width card on the sageLight background with 20dp of inner
    // padding, with the text anchored top-left.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(sageLight, AuraShape.card)
            .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(question, color = softText, fontSize = 18.sp, lineHeight = 27.sp)
    }
}

@Composable
private fun Answer(label: String, text: String) {
    Column {
        Caption(label)
        Spacer(Modifier.height(6.dp))
        Text(text, color = softText, fontSize = 15.sp, lineHeight = 23.sp)
    }
}
