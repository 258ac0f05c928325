/*
 * Renders a chat that two partners and the agent share, driven entirely by the view model's state
 * flow. The screen shows a spinner while loading. Otherwise it shows the message list (or an
 * opening notice when it is empty), an optional error line and a composer. Draft edits and sends
 * go back through vm.onDraft and vm.send. A raised divert flag calls onDiverted and is then
 * cleared through consumeDivert.
 */
package com.privelor.aavam.couples

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta

/**
 * The shared-companion tab. Everything a partner sends here is readable by the
 * other partner; the opening copy says so before the first message.
 */
@Composable
fun SharedCompanionScreen(
    partnerName: String,
    vm: SharedCompanionViewModel,
    onDiverted: () -> Unit
) {
    // Collection stops while the lifecycle is below started; every branch below reads from this
    // one snapshot.
    val state by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // May be null; SharedBubble then marks no human message as mine.
    val myUid = vm.myUid

    // Newest message in view whenever one lands.
    LaunchedEffect(state.messages.size) {
        // Keyed on the count, so this reruns only when messages are added or removed, not when
        // existing text changes. The guard matters because an empty list has a lastIndex of -1.
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.lastIndex)
    }

    // When the state flags a divert, hand off to the private tab and clear the flag.
    LaunchedEffect(state.divertedToPrivate) {
        if (state.divertedToPrivate) {
            // Clearing the flag afterwards lets a later divert change the key from false to true
            // and fire the effect again; the false rerun does nothing.
            onDiverted()
            vm.consumeDivert()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(offWhite)
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
    ) {
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = sageGreen)
            }
            // This returns only from the Column content lambda, so the list, error and composer
            // are skipped while loading.
            return@Column
        }

        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (state.messages.isEmpty()) {
                // The notice shows only before the first message and disappears once any message
                // arrives.
                item { Opening(partnerName) }
            }
            // Stable ids keep item identity across updates; duplicate ids make LazyColumn throw.
            items(state.messages, key = { it.id }) { m ->
                SharedBubble(m, myUid = myUid, partnerName = partnerName)
            }
            // This line is appended after the last message, but the scroll effect keys on message
            // count, so it may sit below the viewport.
            if (state.sending) {
                item {
                    Text(
                        text = "Aavam is reading the room…",
                        color = mutedText,
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic
                    )
                }
            }
        }

        state.error?.let {
            Text(
                text = it,
                color = terracotta,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
            )
        }

        SharedComposer(
            draft = state.draft,
            sending = state.sending,
            onDraft = vm::onDraft,
            onSend = vm::send
        )
    }
}

@Composable
private fun Opening(partnerName: String) {
    Column(Modifier.padding(vertical = 40.dp)) {
        Text(
            "You're both here.",
            color = softText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(10.dp))
        // A blank name such as "" or "  " falls back to "your partner".
        Text(
            "Anything either of you says here, ${partnerName.ifBlank { "your partner" }} " +
                "can read too. If something needs to stay between just you and me, use the " +
                "private tab instead.",
            color = mutedText,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
    }
}

@Composable
private fun SharedBubble(m: SharedMessage, myUid: String?, partnerName: String) {
    // Aavam's replies read as a quiet sage card; the two partners sit apart.
    if (m.fromAgent) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier
                    .widthIn(max = 300.dp)
                    .background(sageLight, AuraShape.card)
                    .padding(horizontal = 14.dp, vertical = 11.dp)
            ) {
                Text(m.text, color = softText, fontSize = 15.sp, lineHeight = 22.sp)
            }
        }
        return
    }

    // The null check stops a message without an author from counting as mine when myUid is also
    // null.
    val mine = m.authorUid != null && m.authorUid == myUid
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        // Only the other partner's messages get a name label, which falls back to "Partner" when
        // blank.
        if (!mine) {
            Text(
                text = partnerName.ifBlank { "Partner" },
                color = mutedText,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
            )
        }
        Box(
            Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (mine) sageGreen.copy(alpha = 0.18f) else androidx.compose.ui.graphics.Color.White,
                    AuraShape.card
                )
                .padding(horizontal = 14.dp, vertical = 11.dp)
        ) {
            Text(m.text, color = softText, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

@Composable
private fun SharedComposer(
    draft: String,
    sending: Boolean,
    onDraft: (String) -> Unit,
    onSend: () -> Unit
) {
    // A one-pixel-high divider separates the list from the composer.
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
    Row(
        Modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.graphics.Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Box(
            Modifier
                .weight(1f)
                .background(offWhite, AuraShape.input)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // The hint is drawn beneath the text field in the same Box only while the draft is
            // exactly empty. A draft of spaces hides it even though Send stays disabled.
            if (draft.isEmpty()) {
                Text(
                    "Say something you're both okay reading…",
                    color = mutedText,
                    fontSize = 15.sp
                )
            }
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                textStyle = TextStyle(color = softText, fontSize = 15.sp, lineHeight = 21.sp),
                modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.widthIn(min = 12.dp))
        // The colour and the enabled flag use the same test, so a muted Send is never tappable.
        // For example, a draft of " " is blank, so Send is muted and clicks are ignored; the same
        // applies whenever sending is true.
        Text(
            "Send",
            color = if (draft.isBlank() || sending) mutedText else sageGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(enabled = draft.isNotBlank() && !sending) { onSend() }
                .padding(start = 4.dp, top = 12.dp, bottom = 12.dp)
        )
    }
}
