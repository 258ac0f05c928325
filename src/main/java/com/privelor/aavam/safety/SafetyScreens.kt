/*
 * Three Compose screens for reporting another user, accepting the app's consent terms and deleting
 * the account, plus two private helpers that lay out text blocks. Each screen takes its progress
 * flag and error string from the caller and hands user decisions back through callbacks; the only
 * state held here is local UI state kept with remember. Every screen uses the same layout: a fixed
 * title, a middle column weighted to fill the leftover height and scrolling on its own, then
 * action buttons outside that scroll so they stay on screen. Deletion takes two taps: the main
 * button only opens a dialog, and the dialog's Delete button is what calls onConfirm.
 */
package com.privelor.aavam.safety

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ChoiceCard
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

// ── Report ────────────────────────────────────────────────────────────────────

/**
 * Choosing a reason is required; free text is not. One tap to send is the wrong
 * trade here — submitting should be a deliberate act — but so is making someone
 * write an essay to get help. A reason with no detail is still actionable.
 */
@Composable
fun ReportScreen(
    otherName: String,
    sending: Boolean,
    error: String?,
    onSubmit: (ReportReason, String) -> Unit,
    onCancel: () -> Unit,
) {
    // Both values live in remember, not rememberSaveable, so a chosen reason and typed detail are
    // lost if the activity is recreated; reason stays null until a card is tapped.
    var reason by remember { mutableStateOf<ReportReason?>(null) }
    var detail by remember { mutableStateOf("") }

    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Title("Report $otherName")
        Spacer(Modifier.height(10.dp))
        BodyText(
            "This ends your match and stops them contacting you. They're not told " +
                "you reported them.",
        )

        Spacer(Modifier.height(24.dp))

        // weight(1f) gives this column whatever height the title and the bottom buttons leave, so
        // long content scrolls here while the submit and cancel buttons stay fixed below it.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            // Selection is a plain equality check against the single reason variable, so at most
            // one card shows as selected; tapping the selected card again sets the same value and
            // does not clear it.
            ReportReason.all.forEach { r ->
                ChoiceCard(text = r.label, selected = reason == r, onClick = { reason = r })
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(16.dp))
            Caption("Anything else we should know? (optional)")
            Spacer(Modifier.height(8.dp))
            AuraTextField(
                value = detail,
                onValueChange = { detail = it },
                modifier = Modifier.fillMaxWidth().height(120.dp),
                placeholder = "What happened",
                singleLine = false,
            )

            // The error sits inside the scrolling area under the text field, so a long form may
            // push it below the visible part.
            ErrorNote(error)
        }

        Spacer(Modifier.height(16.dp))
        // The button is disabled while reason is null, and the let guard keeps onSubmit from
        // running without one. Detail is passed as typed, so choosing a reason and leaving the
        // field empty sends onSubmit(reason, "").
        AuraButton(
            text = "Report and block",
            onClick = { reason?.let { onSubmit(it, detail) } },
            enabled = reason != null,
            loading = sending,
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}

// ── Consent ───────────────────────────────────────────────────────────────────

/**
 * Plain English, and honest about the one strange thing the app does: the user
 * never sees a score for themselves, and everyone else sees only a number, never
 * the traits. That's the promise, said out loud.
 */
@Composable
fun ConsentScreen(onAccept: () -> Unit, error: String? = null) {
    // Consent keeps no state of its own; accepting simply calls onAccept, and any failure is shown
    // through the error the caller passes back in.
    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Spacer(Modifier.height(8.dp))
        Title("Before you start")

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(20.dp))

            // Each Section ends with its own 22dp gap, so the five calls stack evenly without
            // spacers between them.
            Section(
                "What we're asking for",
                "Twenty-two scenario questions. There are no right answers and nothing " +
                    "is scored in a way you'll ever see — showing people their own " +
                    "personality scores turns this into a test, and that's not what it's for.",
            )
            Section(
                "What we do with it",
                "Your answers become a private profile used to work out who you'd " +
                    "genuinely get on with. Nobody — including you — can read that " +
                    "profile. Other people only ever see a percentage.",
            )
            Section(
                "What your matches see",
                "Your photos, your bio, your interests, your age, and a compatibility " +
                    "score. Never your answers, never your traits.",
            )
            Section(
                "What we don't do",
                "We don't sell your data. We don't show ads. We don't share your " +
                    "phone number with anyone.",
            )
            Section(
                "Leaving",
                "You can delete your account at any time from settings, and that " +
                    "removes your answers, photos, matches and messages.",
            )

            Spacer(Modifier.height(8.dp))
        }

        // The error and the accept button sit outside the scroll, so both stay visible however far
        // the text is scrolled.
        ErrorNote(error)
        Spacer(Modifier.height(12.dp))
        AuraButton(text = "I understand — begin", onClick = onAccept)
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Section emits its heading, gap, body and trailing gap straight into the caller's column with no
 * wrapper of its own, so it relies on being called inside a Column to stack vertically.
 */
@Composable
private fun Section(heading: String, body: String) {
    Text(
        text = heading,
        color = softText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = body,
        color = mutedText,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
    Spacer(Modifier.height(22.dp))
}

// ── Delete ────────────────────────────────────────────────────────────────────

/**
 * Shows exactly what is removed and what is kept, then asks once more before
 * deleting.
 */
@Composable
fun DeleteAccountScreen(
    busy: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // False until the delete button is tapped; while true, the confirmation dialog below is shown.
    var confirming by remember { mutableStateOf(false) }

    ScreenScaffold(scrollable = false, horizontalPadding = 24) {
        Spacer(Modifier.height(8.dp))
        Title("Delete your account")

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(20.dp))

            Caption("This removes")
            Spacer(Modifier.height(10.dp))
            // gone = true renders the removed items with the offWhite background, and retained
            // items get sageLight, so the two lists read differently.
            DeletionScope.removed.forEach { Bullet(it, gone = true) }

            Spacer(Modifier.height(24.dp))

            Caption("This is kept")
            Spacer(Modifier.height(10.dp))
            DeletionScope.retained.forEach { Bullet(it, gone = false) }

            Spacer(Modifier.height(24.dp))
            BodyText(
                "If either of you is in a match, it ends. They aren't told why.",
            )

            ErrorNote(error)
        }

        Spacer(Modifier.height(16.dp))
        // This button only opens the dialog; onConfirm is never called from here.
        AuraButton(
            text = "Delete my account",
            onClick = { confirming = true },
            loading = busy,
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Keep my account") }
    }

    // The dialog is emitted after the scaffold, not inside it. Tapping outside it, pressing back
    // or pressing Cancel all set confirming to false.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Are you sure?") },
            text = { Text("This can't be undone.") },
            confirmButton = {
                TextButton(onClick = { confirming = false; onConfirm() }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text("Cancel") }
            },
            containerColor = offWhite,
        )
    }
}

@Composable
private fun Bullet(text: String, gone: Boolean) {
    // Modifier order sets the spacing: the first padding adds an 8dp gap below, outside the tinted
    // box, while the padding after background insets the text 14dp sideways and 10dp vertically
    // inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(
                if (gone) offWhite else sageLight,
                AuraShape.input,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = text,
            color = if (gone) softText else mutedText,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
