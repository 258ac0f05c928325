/*
 * Shows the facts remembered about the partner from a view model's state, and lets the user edit
 * or remove each one in place. The screen collects the state and picks one of three bodies: a
 * spinner while loading, a caption when there are no facts, or a lazy list of rows. Rows keep no
 * state of their own. Each gets its editing flag and the shared draft text from state, and reports
 * taps back through callbacks bound to the view model. Edits and deletions therefore go through
 * the view model and come back as new state.
 */
package com.privelor.aavam.facts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta

/**
 * "What I know" — the facts learned about the partner. The user can read what has been
 * remembered, tap a line to correct it, or remove it entirely.
 */
@Composable
fun FactsListScreen(onBack: () -> Unit, vm: FactsListViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the screen.
    val state by vm.state.collectAsStateWithLifecycle()

    // Not scrollable itself: the list below is a LazyColumn.
    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = mutedText,
                fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(end = 14.dp)
            )
            Title("What I know")
        }
        Spacer(Modifier.height(6.dp))
        BodyText("Things you've told me about your partner. Only you ever see this.")
        Spacer(Modifier.height(20.dp))

        // Loading is checked first, so the spinner hides any facts already held. The empty caption
        // appears only once loading has finished.
        if (state.loading) {
            Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = sageGreen)
            }
        } else if (state.facts.isEmpty()) {
            Caption("Nothing yet. I'll ask a few things next time you open a conversation.")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keying by id keeps each row tied to its fact when items are removed or
                // reordered, so the open editor stays on the right fact. Ids must be unique,
                // because LazyColumn throws on duplicate keys. Only the row whose id equals
                // editingId opens its editor; if editingId matches no fact, every row stays
                // read-only.
                items(state.facts, key = { it.id }) { fact ->
                    FactRow(
                        fact = fact,
                        editing = state.editingId == fact.id,
                        draftText = state.draftText,
                        onStartEdit = { vm.startEditing(fact) },
                        onDraftChange = vm::onDraftChange,
                        onSave = vm::saveEdit,
                        onCancel = vm::cancelEditing,
                        onDelete = { vm.delete(fact.id) }
                    )
                }
            }
        }
        // This sits outside the branches, so the error from state is passed on whether the screen
        // is loading, empty or listing facts.
        ErrorNote(state.error)
    }
}

/**
 * A row takes one of two forms, chosen by the caller. Every row gets the same draftText, but only
 * the editing row reads it.
 */
@Composable
private fun FactRow(
    fact: Fact,
    editing: Boolean,
    draftText: String,
    onStartEdit: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    if (editing) {
        Column(Modifier.padding(vertical = 10.dp)) {
            AuraTextField(value = draftText, onValueChange = onDraftChange)
            Spacer(Modifier.height(10.dp))
            Row {
                // Save stays disabled while the draft is empty or only whitespace; a draft of "
                // " cannot be saved.
                AuraButton("Save", onSave, Modifier.weight(1f), enabled = draftText.isNotBlank())
                Spacer(Modifier.width(12.dp))
                Text(
                    "Cancel",
                    color = mutedText,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = onCancel).padding(horizontal = 14.dp, vertical = 18.dp)
                )
            }
        }
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
        ) {
            // weight(1f) gives the text all the width that Remove leaves, so long facts wrap
            // instead of pushing Remove out. Only the text opens the editor.
            Text(
                fact.text,
                color = softText,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.weight(1f).clickable(onClick = onStartEdit)
            )
            Text(
                "Remove",
                color = terracotta,
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onDelete).padding(start = 12.dp)
            )
        }
    }
    // The divider is drawn after either form, so every row, including the one being edited, ends
    // with a 1dp line.
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
}
