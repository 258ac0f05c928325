/*
 * Settings UI in Compose. SettingsScreen lays out fixed explanatory text and tappable rows, and
 * passes each tap straight to a caller's callback. SettingsOverlay uses two saveable flags to
 * choose among the delete-account screen, preference editing and the settings list, and it
 * connects the rows to the safety and auth view models. To delete, the row sets the deleting flag
 * and the confirm button calls requestDeletion. When the safety state reports done, an effect
 * signs out, clears the flag and resets the view model.
 */
package com.privelor.aavam.safety

import androidx.compose.ui.platform.LocalContext
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privelor.aavam.auth.AuthViewModel
import com.privelor.aavam.profile.EditPreferencesScreen
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

/**
 * Settings. One place that answers "what does this app do with what I tell it,
 * and how do I leave". Built on the shared primitives so its centring and width
 * match every other screen.
 */
@Composable
fun SettingsScreen(
    onDeleteAccount: () -> Unit,
    onEditPreferences: () -> Unit,
    onSignOut: () -> Unit,
    onClose: () -> Unit,
    /** Whether the matching section (preference editing) is shown. */
    showMatching: Boolean = true,
) {
    ScreenScaffold(Modifier, false, 24) {
        Title("Settings")

        // weight(1f) gives this column only the height left after the title and the Close button.
        // Only these sections scroll, and Close stays at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(24.dp))

            Caption("Your assessment")
            Spacer(Modifier.height(10.dp))
            BodyText(
                "Your answers and the profile built from them are not visible to anyone on " +
                        "Aavam — not to the people you match with, and not to you. They decide " +
                        "who you meet, and nothing else.",
            )

            // When the matching section is hidden, its leading spacer goes with it, so Assessment
            // and Account stay 28dp apart.
            if (showMatching) {
                Spacer(Modifier.height(28.dp))

                Caption("Matching")
                Spacer(Modifier.height(10.dp))
                SettingsRow(
                    label = "Edit preferences",
                    detail = "Who you'd like to meet, how far you're willing to look, and " +
                            "what matters to you. Changes apply to your next matches.",
                    onClick = onEditPreferences,
                )
            }

            Spacer(Modifier.height(28.dp))

            Caption("Account")
            Spacer(Modifier.height(10.dp))
            SettingsRow(
                label = "Sign out",
                detail = "You'll need your phone number to sign back in. Nothing about your " +
                        "account changes.",
                onClick = onSignOut,
            )
            Spacer(Modifier.height(12.dp))
            SettingsRow(
                label = "Delete account",
                detail = "Removes your profile, your answers, your matches and every " +
                        "message in them.",
                onClick = onDeleteAccount,
            )

            // This trailing gap keeps the last row off the Close button when the list is scrolled
            // to its end.
            Spacer(Modifier.height(28.dp))
        }

        AuraButton("Close", onClick = onClose)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * The settings surface with its account deletion and preference editing flows;
 * [onClose] leaves it.
 */
@Composable
fun SettingsOverlay(
    onClose: () -> Unit,
    /** Whether the matching section (preference editing) is shown. */
    showMatching: Boolean = true,
    safetyVm: SafetyViewModel = viewModel(),
    authVm: AuthViewModel = viewModel(LocalContext.current as ComponentActivity),
) {
    // Collection pauses while the lifecycle is below STARTED, so done and error changes apply only
    // while the overlay is visible.
    val state by safetyVm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen sub-screen across configuration changes, so a rotation
    // during deletion does not drop back to the list.
    var deleting by rememberSaveable { mutableStateOf(false) }
    var editingPreferences by rememberSaveable { mutableStateOf(false) }

    // Keyed on done, this reruns only when done flips. After reset clears done, a later completion
    // can fire again. If done arrives while the user is not deleting, it is only reset.
    LaunchedEffect(state.done) {
        if (state.done) {
            // By default authVm is scoped to the host activity, so this sign-out reaches the same
            // instance that other viewModel(activity) calls return. The default cast fails if the
            // context is not a ComponentActivity.
            if (deleting) authVm.signOut()
            deleting = false
            safetyVm.reset()
        }
    }

    when {
        // The when checks deleting first, so the deletion screen wins if both flags are ever set.
        deleting -> DeleteAccountScreen(
            busy = state.busy,
            error = state.error,
            onConfirm = { safetyVm.requestDeletion() },
            onCancel = {
                deleting = false
                safetyVm.reset()
            },
        )
        editingPreferences -> EditPreferencesScreen(
            onDone = { editingPreferences = false },
        )
        else -> SettingsScreen(
            onDeleteAccount = { deleting = true },
            onEditPreferences = { editingPreferences = true },
            onSignOut = { authVm.signOut() },
            onClose = onClose,
            showMatching = showMatching,
        )
    }
}

@Composable
private fun SettingsRow(label: String, detail: String, onClick: () -> Unit) {
    // The background is applied before clickable and the padding after it, so the card shape and
    // the tap area both cover the full padded row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(sageLight, AuraShape.card)
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = softText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        // The 21sp line height is 1.5 times the 14sp detail font size.
        Text(
            text = detail,
            color = mutedText,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
