/*
 * Renders the partner-pairing step from RelationshipViewModel state, collected with lifecycle
 * awareness. The selected tab and the settings flag are local remembered state, while the codes,
 * busy flag and error come from the view model. User actions go back as method references to the
 * view model. The Give a code tab shows a generate button until a code exists, then the code and
 * its expiry. The Enter a code tab collects text and submits it.
 */
package com.privelor.aavam.couples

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privelor.aavam.safety.SettingsOverlay
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.softText

/** Pairing step with segmented Give a code / Enter a code tabs. */
@Composable
fun PairingScreen(vm: RelationshipViewModel) {
    // The collected state supplies myCode, enteredCode, busy and error, and recomposes this screen
    // whenever the view model emits.
    val s by vm.state.collectAsStateWithLifecycle()
    // The tab lives only in composition, not in the view model, so each new entry into composition
    // starts on SHARE.
    var tab by remember { mutableStateOf(PairingTab.SHARE) }
    var showingSettings by remember { mutableStateOf(false) }

    // The tab and settings flags are remembered before this early return, so the selected tab
    // survives opening and closing settings. The overlay replaces the whole screen, without its
    // matching section.
    if (showingSettings) {
        SettingsOverlay(onClose = { showingSettings = false }, showMatching = false)
        return
    }

    ScreenScaffold(centered = false, topPadding = 24, scrollable = true) {
        // Settings entry point.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Text(
                "⚙",
                modifier = Modifier.clickable { showingSettings = true },
                color = mutedText,
                fontSize = 16.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Title("Link up with your partner")
        Spacer(Modifier.height(10.dp))
        BodyText(
            "One of you generates a code, the other enters it. That's the whole step — once it's done, you'll both land in the same place.",
        )
        Spacer(Modifier.height(24.dp))

        // Selecting a tab only changes local state, so neither tab clears the other: a generated
        // code or half-typed entry is still there after switching back.
        SegmentedTabs(tab, onSelect = { tab = it })
        Spacer(Modifier.height(20.dp))

        when (tab) {
            // Passing vm::createCode as a reference lets ShareCode trigger generation without
            // knowing about the view model.
            PairingTab.SHARE -> ShareCode(s.myCode, s.busy, vm::createCode)
            PairingTab.ENTER -> EnterCode(
                value = s.enteredCode,
                busy = s.busy,
                onChange = vm::onCodeEntered,
                onSubmit = vm::redeemCode,
            )
        }
        // The single error slot sits below whichever tab is active, so an error raised on one tab
        // stays visible after switching tabs until the view model changes it.
        ErrorNote(s.error)
    }
}

/**
 * Both labels get weight 1f and so split the width evenly. A 1dp divider spans the full width
 * under the row.
 */
@Composable
private fun SegmentedTabs(selected: PairingTab, onSelect: (PairingTab) -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        TabLabel("Give a code", selected == PairingTab.SHARE, Modifier.weight(1f)) {
            onSelect(PairingTab.SHARE)
        }
        TabLabel("Enter a code", selected == PairingTab.ENTER, Modifier.weight(1f)) {
            onSelect(PairingTab.ENTER)
        }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
}

/**
 * Only the text carries the click handler, so the padding and underline below it do not react to
 * taps.
 */
@Composable
private fun TabLabel(
    text: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(modifier = modifier.padding(bottom = 10.dp)) {
        Text(
            text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .clickable(onClick = onClick),
            color = if (active) softText else mutedText,
            fontSize = 14.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // The inactive tab draws a transparent 2dp bar rather than none, so both labels keep the
        // same height and the row does not shift when the selection changes.
        Box(
            Modifier.fillMaxWidth().height(2.dp)
                .background(if (active) sageGreen else Color.Transparent),
        )
    }
}

/**
 * While code is null, only the generate button shows, with busy driving its loading state. Once a
 * code exists, the button is no longer shown, so this screen offers no way to generate a second
 * code.
 */
@Composable
private fun ShareCode(
    code: RelationshipRepository.PairingCode?,
    busy: Boolean,
    onGenerate: () -> Unit,
) {
    if (code == null) {
        AuraButton("Generate a code", onGenerate, loading = busy)
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            code.display,
            color = softText,
            fontSize = 32.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 4.sp,
        )
        Spacer(Modifier.height(10.dp))
        // If expiresInHours is fractional, toInt truncates it, so 47.9 would read as 47 hours.
        BodyText(
            "Read this to your partner, or send it however you like. " +
                "It expires in ${code.expiresInHours.toInt()} hours and works once.",
            centered = true,
        )
    }
}

@Composable
private fun EnterCode(
    value: String,
    busy: Boolean,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Column {
        AuraTextField(value, onChange, placeholder = "ABCD-EFGH")
        Spacer(Modifier.height(18.dp))
        // Submission is enabled only at exactly eight characters: ABCDEFGH enables it, while seven
        // or nine characters, such as the hyphenated placeholder form, do not.
        AuraButton("Link up", onSubmit, enabled = value.length == 8, loading = busy)
    }
}
