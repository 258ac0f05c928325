/*
 * Renders the sent and received interest lists by passing each screen's part of InterestsUiState
 * to one shared list composable, which shows a loading, empty or populated layout. Each screen
 * supplies a row lambda that builds an InterestRow with its own text action. Both the row and its
 * action read state.busyWith, so the entry whose uid matches it stops taking taps while its
 * request is in flight. Sent rows may show a photo, while received rows always show a monogram.
 * Every callback hands the entry's uid back to the caller.
 */
package com.privelor.aavam.interests

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText
import com.privelor.aavam.ui.theme.terracotta

/**
 * The two lists the Interests tabs show: what you've sent and who's sent you one.
 *
 * Tapping a row opens that person's profile.
 */

/** You've sent these, and they're waiting. */
@Composable
fun SentInterestsScreen(
    state: InterestsUiState,
    onOpenProfile: (uid: String) -> Unit,
    onWithdraw: (uid: String) -> Unit,
) {
    // Reads the sent-side fields, sentLoading and sent. busyWith holds one uid, so at most one row
    // is busy at a time; that row's Withdraw link greys out and its row click is disabled.
    InterestsList(
        title = "Interests you've sent",
        blurb = "They'll only hear about it if they're interested too. " +
            "Anything unanswered clears itself after 30 days.",
        loading = state.sentLoading,
        entries = state.sent,
        emptyTitle = "Nothing sent yet",
        emptyBody = "When you send someone an interest, it'll wait here until they answer.",
        error = state.error,
        row = { entry ->
            InterestRow(
                entry = entry,
                showPhoto = true,
                busy = state.busyWith == entry.uid,
                onClick = { onOpenProfile(entry.uid) },
                action = {
                    RowAction(
                        label = "Withdraw",
                        color = terracotta,
                        enabled = state.busyWith != entry.uid,
                        onClick = { onWithdraw(entry.uid) },
                    )
                },
            )
        },
    )
}

/** Who's interested in you. Their photo stays hidden here. */
@Composable
fun ReceivedInterestsScreen(
    state: InterestsUiState,
    onOpenProfile: (uid: String) -> Unit,
    onAccept: (uid: String) -> Unit,
) {
    // Reads receivedLoading and pendingReceived. showPhoto is false, so a photoUrl on the entry is
    // ignored. While this entry's uid is in busyWith, the label reads "Opening…" and both taps are
    // off.
    InterestsList(
        title = "Interested in you",
        blurb = "Open a profile to see more. Accepting opens the chat; " +
            "leaving it alone quietly lets it go.",
        loading = state.receivedLoading,
        entries = state.pendingReceived,
        emptyTitle = "No one yet",
        emptyBody = "We'd rather this stayed empty than fill it with people who don't fit.",
        error = state.error,
        row = { entry ->
            InterestRow(
                entry = entry,
                showPhoto = false,
                busy = state.busyWith == entry.uid,
                onClick = { onOpenProfile(entry.uid) },
                action = {
                    RowAction(
                        label = if (state.busyWith == entry.uid) "Opening…" else "Accept",
                        color = sageGreen,
                        enabled = state.busyWith != entry.uid,
                        onClick = { onAccept(entry.uid) },
                    )
                },
            )
        },
    )
}

/**
 * Picks exactly one of three layouts, in this order: loading, empty, populated. The error is drawn
 * only in the populated header, so an empty list shows its empty text and no error.
 */
@Composable
private fun InterestsList(
    title: String,
    blurb: String,
    loading: Boolean,
    entries: List<InterestEntry>,
    emptyTitle: String,
    emptyBody: String,
    error: String?,
    row: @Composable (InterestEntry) -> Unit,
) {
    // Loading is checked first, so entries left over from an earlier load are not shown while a
    // new load runs.
    if (loading) {
        LoadingScreen()
        return
    }

    // The empty layout has no header, so title and blurb appear only when there is at least one
    // entry.
    if (entries.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(offWhite)
                .padding(40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Title(emptyTitle, centered = true)
            Spacer(Modifier.height(12.dp))
            BodyText(emptyBody, centered = true)
        }
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(offWhite),
        contentPadding = PaddingValues(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is a single lazy item, so it scrolls away with the rows. spacedBy(12.dp)
        // therefore puts one 12dp gap between it and the first row.
        item {
            Title(title)
            Spacer(Modifier.height(6.dp))
            BodyText(blurb)
            ErrorNote(error)
            Spacer(Modifier.height(4.dp))
        }
        // Keying by uid keeps a row's state attached to the right person when entries are removed
        // or reordered. LazyColumn requires unique keys, so each uid may appear only once in
        // entries.
        items(entries, key = { it.uid }) { entry -> row(entry) }
    }
}

@Composable
private fun InterestRow(
    entry: InterestEntry,
    showPhoto: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    action: @Composable () -> Unit,
) {
    // The clickable sits before the padding, so the whole padded card is the tap target. It is
    // disabled while busy, so the profile cannot be opened mid-request.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, AuraShape.card)
            .border(1.dp, lineColor, AuraShape.card)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The photo when this list may show it and one exists, otherwise a monogram.
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(sageLight, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Both conditions must hold: the list allows photos and a URL exists. Otherwise the
            // monogram below is drawn on the same sageLight circle.
            if (showPhoto && entry.photoUrl != null) {
                AsyncImage(
                    model = entry.photoUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().background(sageLight, CircleShape),
                )
            } else {
                // Uses the first character, upper-cased; "maya" gives "M". An empty displayName
                // gives an empty string, which leaves a blank circle.
                Text(
                    text = entry.displayName.take(1).uppercase(),
                    color = sageGreen,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.size(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            // An age of 0 or below hides the age, so "name, 29" becomes just "name".
            Text(
                text = if (entry.age > 0) "${entry.displayName}, ${entry.age}" else entry.displayName,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = softText,
            )
            Spacer(Modifier.height(2.dp))
            // Appends "% match" to entry.display as it stands; a display of 82 shows "82% match".
            Caption("${entry.display}% match")
        }

        // Drawn after the weighted column, which takes the leftover width, so the action stays at
        // the row's right edge.
        action()
    }
}

@Composable
private fun RowAction(label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the label turns mutedText and ignores taps. The clickable comes before the
    // padding, so the tap area includes the 8dp by 6dp padding around the text.
    Text(
        text = label,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        color = if (enabled) color else mutedText,
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}
