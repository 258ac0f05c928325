/*
 * Renders a private chat screen driven by a view model's state flow: it shows a spinner while
 * loading, and otherwise a scrolling list of message bubbles, an optional error line and a text
 * composer. Draft edits and send taps go back to the view model through onDraft and send, and the
 * screen redraws from the state that comes back. The only state held locally is two flags that
 * decide which overlay covers the chat. Private helpers draw the header, the empty-chat opening,
 * each bubble, the pending indicator and the composer.
 */
package com.privelor.aavam.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.privelor.aavam.facts.FactsIntakeOverlay
import com.privelor.aavam.facts.FactsListScreen
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta

/**
 * When embedded is true, the header and the window inset padding are both dropped, so onBack is
 * never called from here and the facts list cannot be opened.
 */
@Composable
fun HotlineScreen(
    onBack: () -> Unit = {},
    vm: HotlineViewModel = viewModel(),
    embedded: Boolean = false,
) {
    // State is collected only while the lifecycle is at least STARTED, and each new state value
    // recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Keyed on message count, so this runs when messages are added or removed but not when an
    // existing message changes. With 3 messages it scrolls to index 2, which is the third bubble
    // because the Opening item is never present when messages exist. The Thinking item sits after
    // that index and may stay below the visible area.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.lastIndex)
    }

    // Both flags use remember rather than saved state, so recreating the composition, for example
    // on a configuration change, resets them and the intake overlay appears again.
    var showingFacts by remember { mutableStateOf(false) }
    // The fact intake overlay is shown until it is dismissed.
    var showingIntake by remember { mutableStateOf(true) }

    // Children of the Box that come later draw on top, so the overlays below cover the whole chat
    // column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .background(offWhite)
                // When not embedded, keep the content above the IME and the navigation bar.
                .then(
                    if (embedded) Modifier
                    else Modifier.windowInsetsPadding(
                        WindowInsets.ime.union(WindowInsets.navigationBars)
                    )
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (!embedded) Header(onBack = onBack, onOpenFacts = { showingFacts = true })

            // During loading the spinner replaces the list, error and composer, so nothing can be
            // typed or sent until loading ends.
            if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = sageGreen)
                }
            } else {
                // weight(1f) gives the list all the height left over, which keeps the error text
                // and composer pinned to the bottom.
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (state.messages.isEmpty()) {
                        item { Opening() }
                    }
                    // Keys must be unique: a repeated id makes LazyColumn throw. Stable keys let
                    // the list keep each item's identity as new messages arrive.
                    items(state.messages, key = { it.id }) { msg -> Bubble(msg) }
                    // The pending indicator is appended after the last message only while a send
                    // is in flight.
                    if (state.sending) item { Thinking() }
                }

                state.error?.let {
                    Text(
                        it,
                        color = terracotta,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    )
                }

                Composer(
                    draft = state.draft,
                    sending = state.sending,
                    onDraft = vm::onDraft,
                    onSend = vm::send,
                )
            }
        }
        // The facts list takes precedence. If both flags are true, only the facts list shows, and
        // closing it reveals the intake overlay again if that has not been dismissed yet.
        if (showingFacts) {
            FactsListScreen(onBack = { showingFacts = false })
        } else if (showingIntake) {
            FactsIntakeOverlay(
                onDone = { showingIntake = false },
            )
        }
    }
}

@Composable
private fun Header(onBack: () -> Unit, onOpenFacts: () -> Unit) {
    // Layout is back arrow, a title block that takes the free width, then the facts link at the
    // far end.
    Row(
        Modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.graphics.Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "‹",
            color = mutedText,
            fontSize = 22.sp,
            modifier = Modifier.clickable { onBack() }.padding(end = 14.dp),
        )
        Column(Modifier.weight(1f)) {
            Text("Just between us", color = softText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text("Your partner can't see any of this", color = mutedText, fontSize = 12.sp)
        }
        Text(
            "What I know",
            color = mutedText,
            fontSize = 13.sp,
            modifier = Modifier.clickable { onOpenFacts() },
        )
    }
    // A 1dp divider drawn as a filled Box under the header row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
}

@Composable
private fun Opening() {
    // Shown as the only list item when there are no messages yet.
    Column(Modifier.padding(vertical = 40.dp)) {
        Text(
            "Anything on your mind?",
            color = softText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "This is a private conversation about your relationship. I'll ask before I offer anything — I'd rather understand what happened than guess at it.",
            color = mutedText,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}

@Composable
private fun Bubble(m: HotlineMessage) {
    // Messages whose action is exactly "resources" get an extra 2dp of inner padding. Their
    // background is the same white as other non-user messages.
    val isResources = m.action == "resources"
    // User messages align to the end of the row and all others to the start.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.fromUser) Arrangement.End else Arrangement.Start,
    ) {
        // Background is applied before padding, so the padding falls inside the card. Text wraps
        // once the bubble reaches 300dp.
        Box(
            Modifier
                .widthIn(max = 300.dp)
                .background(
                    when {
                        m.fromUser -> sageLight
                        isResources -> androidx.compose.ui.graphics.Color.White
                        else -> androidx.compose.ui.graphics.Color.White
                    },
                    AuraShape.card,
                )
                .then(if (isResources) Modifier.padding(2.dp) else Modifier)
                .padding(horizontal = 14.dp, vertical = 11.dp)
        ) {
            Text(m.text, color = softText, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

@Composable
private fun Thinking() {
    // Styled like an incoming bubble so the indicator reads as a reply being prepared.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        Box(
            Modifier
                .background(androidx.compose.ui.graphics.Color.White, AuraShape.card)
                .padding(horizontal = 14.dp, vertical = 11.dp)
        ) {
            Text("…", color = mutedText, fontSize = 18.sp)
        }
    }
}

@Composable
private fun Composer(draft: String, sending: Boolean, onDraft: (String) -> Unit, onSend: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
    Row(
        Modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.graphics.Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            Modifier
                .weight(1f)
                .background(offWhite, AuraShape.input)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder sits in the same Box beneath the field and shows only while the
            // draft is empty. A draft of only spaces hides it even though Send stays disabled.
            if (draft.isEmpty()) {
                Text("Say what's happening…", color = mutedText, fontSize = 15.sp)
            }
            // The field is controlled: it shows state.draft, and each keystroke goes to onDraft.
            // The new text appears only once the updated draft comes back through the state.
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                textStyle = TextStyle(color = softText, fontSize = 15.sp, lineHeight = 21.sp),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // In a Row, a minimum width keeps at least a 12dp gap between the input and Send.
        Spacer(Modifier.widthIn(min = 12.dp))
        // Color and clickability use the same test. For example, a draft of "  " or any draft
        // while sending is muted and ignores taps, while "hi" with no send in flight is green and
        // calls onSend.
        Text(
            "Send",
            color = if (draft.isBlank() || sending) mutedText else sageGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(enabled = draft.isNotBlank() && !sending) { onSend() }
                .padding(start = 4.dp, top = 12.dp, end = 0.dp, bottom = 12.dp),
        )
    }
}
