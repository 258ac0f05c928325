/*
 * Builds the screen a paired user sees: a header with the partner's name, three text actions and
 * two tab pills, then either the single-user hotline or the shared room below it. It can also show
 * an unlink confirmation dialog on top. The top-level composable holds all navigation state as
 * remembered flags: the selected tab, whether the dialog is open and whether settings replace the
 * whole shell. The header's callbacks set these flags, except Milestones, which goes straight to
 * the caller. Unlinking is handed to the relationship view model with the caller's onUnlinked as
 * its completion, and that view model's busy flag disables the confirm button meanwhile.
 */
package com.privelor.aavam.couples

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privelor.aavam.companion.HotlineScreen
import com.privelor.aavam.facts.DailyFactCard
import com.privelor.aavam.facts.DailyFactViewModel
import com.privelor.aavam.safety.SettingsOverlay
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.softText

// Top-level screen shown once two people are paired. Two surfaces in one shell:
//   • PRIVATE — the single-user `HotlineScreen`.
//   • SHARED  — the room the pair shares; `SharedCompanionScreen`.
//
// The Unlink action is a confirmation dialog off this screen.
@Composable
fun CoupleCompanionScreen(
    coupleId: String,
    partnerName: String,
    onUnlinked: () -> Unit,
    onOpenMilestones: () -> Unit,
    relationshipVm: RelationshipViewModel,
) {
    // Held with plain remember, so the tab, dialog and settings flags reset to their defaults
    // (PRIVATE, closed, hidden) whenever this composable leaves the composition.
    var tab by remember { mutableStateOf(CoupleTab.PRIVATE) }
    // Confirming does not clear this flag, so the dialog stays up with its button disabled until
    // the unlink call finishes and onUnlinked navigates away, or until the user dismisses it.
    var confirmingUnlink by remember { mutableStateOf(false) }
    var showingSettings by remember { mutableStateOf(false) }
    // The daily facts reminder, shown above the chat on the private (Just us) tab only.
    val dailyFactVm: DailyFactViewModel = viewModel()
    // Observed for the busy flag of the unlink dialog.
    val relState by relationshipVm.state.collectAsStateWithLifecycle()
    // Keyed on coupleId, so a different pair gets a fresh view model and shared state never
    // carries over. It is kept in the view-model store, so its listener is not added again.
    val sharedVm: SharedCompanionViewModel = viewModel(
        key = "shared:$coupleId",
        factory = viewModelFactory { initializer { SharedCompanionViewModel(coupleId) } }
    )

    // Settings is rendered instead of the shell; closing it returns to this screen.
    if (showingSettings) {
        // The view models above were fetched before this branch, so they stay in the store while
        // settings is open.
        SettingsOverlay(
            onClose = { showingSettings = false },
            showMatching = false,
        )
        // Returning early skips the shell but keeps the remembered flags, so closing settings
        // brings back the same tab.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tab changes only rewrite the local tab flag. Unlink and Settings only open local UI, and
        // nothing is sent to a view model until the dialog's confirm button.
        CoupleHeader(
            partnerName = partnerName,
            tab = tab,
            onSelectTab = { tab = it },
            onMilestones = onOpenMilestones,
            onUnlink = { confirmingUnlink = true },
            onSettings = { showingSettings = true },
        )

        // Daily facts reminder card — private tab only.
        if (tab == CoupleTab.PRIVATE) {
            // The card gets the same dailyFactVm on every composition, so switching tabs away and
            // back does not create a new fact view model.
            DailyFactCard(vm = dailyFactVm)
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // Switching tabs removes the inactive screen from composition, so anything it
                // keeps with remember is dropped. State held in its view models is unaffected.
                CoupleTab.PRIVATE -> HotlineScreen(
                    onBack = { /* leaving does nothing in couple mode */ },
                )
                // sharedVm is created above whatever the tab is, so the shared room's state
                // survives while the private tab is shown. onDiverted is the shared room's way to
                // move the user back to the private tab.
                CoupleTab.SHARED -> SharedCompanionScreen(
                    partnerName = partnerName,
                    vm = sharedVm,
                    onDiverted = { tab = CoupleTab.PRIVATE },
                )
            }
        }
    }

    // Composed after the Column so the dialog draws over the shell.
    if (confirmingUnlink) {
        // onUnlinked is handed over as onDone, so leaving this screen waits on the view model's
        // unlink call.
        UnlinkDialog(
            partnerName = partnerName,
            busy = relState.busy,
            onConfirm = { relationshipVm.unlink(onDone = onUnlinked) },
            onDismiss = { confirmingUnlink = false },
        )
    }
}

// The top row — who you're paired with, the Milestones, Unlink and Settings
// affordances, and the two tab pills.
@Composable
private fun CoupleHeader(
    partnerName: String,
    tab: CoupleTab,
    onSelectTab: (CoupleTab) -> Unit,
    onMilestones: () -> Unit,
    onUnlink: () -> Unit,
    onSettings: () -> Unit,
) {
    // One white header block holding the top row, the tab strip and the hairline.
    Column(modifier = Modifier.background(Color.White)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted name column takes all leftover width, which pushes Milestones, Unlink
            // and the gear to the row's right end.
            Column(modifier = Modifier.weight(1f)) {
                // A blank or whitespace-only name falls back to "Your partner".
                Text(
                    text = partnerName.ifBlank { "Your partner" },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = softText,
                )
            }
            Text(
                text = "Milestones",
                color = mutedText,
                fontSize = 13.sp,
                modifier = Modifier.clickable { onMilestones() },
            )
            Spacer(Modifier.width(16.dp))
            Text(
                text = "Unlink",
                color = mutedText,
                fontSize = 13.sp,
                modifier = Modifier.clickable { onUnlink() },
            )
            Spacer(Modifier.width(14.dp))
            Text(
                text = "⚙",
                color = mutedText,
                fontSize = 16.sp,
                modifier = Modifier.clickable { onSettings() },
            )
        }
        // Each pill has weight 1f, so the two split the full width evenly.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            HeaderTab(
                text = "Just us",
                active = tab == CoupleTab.PRIVATE,
                modifier = Modifier.weight(1f),
                onClick = { onSelectTab(CoupleTab.PRIVATE) },
            )
            HeaderTab(
                text = "Together",
                active = tab == CoupleTab.SHARED,
                modifier = Modifier.weight(1f),
                onClick = { onSelectTab(CoupleTab.SHARED) },
            )
        }
        // Hairline under the tab strip.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(lineColor))
    }
}

/**
 * A tab is its label over a 2dp bar. The active one gets semibold softText and a sageGreen bar.
 * The inactive one keeps a transparent bar of the same height, so both tabs line up and switching
 * doesn't shift the layout.
 */
@Composable
private fun HeaderTab(
    text: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(modifier = modifier) {
        // Padding comes before clickable, so the tap area is the text line inside the 10dp
        // vertical padding, and the bar below is not clickable.
        Text(
            text = text,
            textAlign = TextAlign.Center,
            fontSize = 14.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            color = if (active) softText else mutedText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .clickable { onClick() },
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(if (active) sageGreen else Color.Transparent),
        )
    }
}

/**
 * Confirmation dialog for unlinking. The name falls back to "your partner" in the title and "They"
 * in the body when blank.
 */
@Composable
private fun UnlinkDialog(
    partnerName: String,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the confirm button reacts to busy. Back, tapping outside and Keep all call onDismiss,
    // so the dialog can still close while an unlink is in flight.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Unlink from ${partnerName.ifBlank { "your partner" }}?", color = softText) },
        text = {
            Text(
                "This ends the shared thread and milestones between you. " +
                    "${partnerName.ifBlank { "They" }} won't be notified. This can't be undone.",
                color = mutedText,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { UnlinkConfirmLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { DismissLabel() }
        },
        containerColor = offWhite,
    )
}

/**
 * The label reads "Unlink" whether or not a call is running. Only the button's enabled state shows
 * busy.
 */
@Composable
private fun UnlinkConfirmLabel() = Text("Unlink")

/**
 * Label for the dismiss button, which closes the dialog and never reaches the view model.
 */
@Composable
private fun DismissLabel() = Text("Keep")
