/*
 * Compose screens for an active match and for the cooldown after it ends. CompanionScreen collects
 * state from a CompanionViewModel and a SafetyViewModel, and from pair-round, icebreaker, call and
 * chat view models keyed by matchId. It then picks what to draw through early returns in priority
 * order. Saveable flags decide the hotline, settings, report and pair-round screens, and a pending
 * notification route can accept a ringing call for this match. CooldownScreen shows a note and a
 * button that calls readyForMatchesAgain, disabled while busy.
 */
package com.privelor.aavam.companion

import android.app.Application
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import com.privelor.aavam.call.CallOverlay
import com.privelor.aavam.call.CallViewModel
import com.privelor.aavam.call.rememberCallStarter
import com.privelor.aavam.chat.ChatScreen
import com.privelor.aavam.chat.ChatViewModel
import com.privelor.aavam.facts.DailyFactCard
import com.privelor.aavam.facts.DailyFactViewModel
import com.privelor.aavam.notify.NotificationRoute
import com.privelor.aavam.safety.ReportScreen
import com.privelor.aavam.safety.SafetyViewModel
import com.privelor.aavam.safety.SettingsOverlay
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageGreen
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

// ============================================================================
// Companion Screen — header, icebreaker gate or chat, and the call, disconnect
// and report overlays for the current match.
// ============================================================================

@Composable
fun CompanionScreen(
    vm: CompanionViewModel = viewModel(),
    safetyVm: SafetyViewModel = viewModel(),
    dailyFactVm: DailyFactViewModel = viewModel()
) {
    // Collection is lifecycle-aware, so updates stop while the screen is below STARTED, and the
    // latest value is picked up again on return.
    val state by vm.state.collectAsStateWithLifecycle()
    val safety by safetyVm.state.collectAsStateWithLifecycle()
    // reporting draws the report overlay above chat, hotline and showSettings replace the whole
    // screen, and pairRoundDismissed hides the invite banner. Being saveable, they survive
    // configuration changes.
    var reporting by rememberSaveable { mutableStateOf(false) }
    var hotline by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var pairRoundDismissed by rememberSaveable { mutableStateOf(false) }

    // The early returns run in priority order: loading first, then the hotline and settings
    // screens, then a missing match. The four flags above are declared before any return, so they
    // survive while another screen is shown.
    if (state.loading) {
        // Nothing else composes while loading, so no per-match view model is created yet.
        LoadingScreen()
        return
    }

    if (hotline) {
        // Clearing the flag from onBack lets the next recomposition fall through to the checks
        // below.
        HotlineScreen(onBack = { hotline = false })
        return
    }

    if (showSettings) {
        SettingsOverlay(onClose = { showSettings = false })
        return
    }

    // A null match after loading ends also shows the loading screen, so every line below can rely
    // on a non-null match and its matchId.
    val match = state.match ?: run {
        LoadingScreen()
        return
    }

    // ---- Pair round ("five questions") --------------------------------------
    // The invite banner below shows until the round is revealed or dismissed.
    val pairRoundVm: PairRoundViewModel = viewModel(
        key = "pairRound:${match.matchId}",
        factory = viewModelFactory { initializer { PairRoundViewModel(match.matchId) } }
    )
    // The pair-round stage is read here even when the round screen is closed, because the invite
    // banner depends on it.
    val pairRound by pairRoundVm.state.collectAsStateWithLifecycle()
    var showPairRound by rememberSaveable { mutableStateOf(false) }
    // While the round screen is shown, nothing below it composes, including the call overlay and
    // both LaunchedEffects. Its onBack clears the flag and brings the conversation back.
    if (showPairRound) {
        PairRoundScreen(vm = pairRoundVm, onBack = { showPairRound = false })
        return
    }

    // Return to the normal conversation after a report completes.
    // Keyed on done, so the effect runs again whenever done flips. After reset() clears it, the
    // rerun sees false and does nothing.
    LaunchedEffect(safety.done) {
        // The guard skips the run that follows reset(), and also the first composition when no
        // report has finished.
        if (safety.done) {
            reporting = false
            safetyVm.reset()
        }
    }

    // ---- Icebreaker gate ----------------------------------------------------
    // The gate renders instead of chat while the match is in ICEBREAKER.
    val iceVm: IcebreakerViewModel = viewModel(
        key = "ice:${match.matchId}",
        factory = viewModelFactory { initializer { IcebreakerViewModel(match.matchId) } }
    )
    // The icebreaker view model is created even when the gate is inactive, because showGate still
    // reads its revealed and continued fields.
    val ice by iceVm.state.collectAsStateWithLifecycle()
    // For example, a match already in COMPANION with gate.revealed true and continued false still
    // shows the gate. Once continued is true, chat replaces it.
    val gateActive = match.state == MatchState.ICEBREAKER
    // After reveal the gate stays up until the user taps continue.
    val showGate = gateActive || (ice.gate.revealed && !ice.continued)

    // ---- Calls --------------------------------------------------------------
    // One call view model per match, keyed by its matchId.
    val appCtx = LocalContext.current.applicationContext as Application
    // The factory runs only the first time this key is requested. Later recompositions get the
    // stored instance, so a changed otherName does not reach an existing CallViewModel.
    val callVm: CallViewModel = viewModel(
        key = "call:${match.matchId}",
        factory = viewModelFactory {
            initializer {
                CallViewModel(
                    appCtx, match.matchId, match.otherUid, match.otherName
                )
            }
        }
    )
    // active and incoming from this state drive the overlay and the auto-accept effect below.
    val callState by callVm.state.collectAsStateWithLifecycle()
    // One-tap "call them".
    val startCall = rememberCallStarter(callVm)

    // ---- Accepted call notification -----------------------------------------
    // When an accepted call route for this match is pending and the call is
    // ringing here, consume the route and accept if the mic is granted.
    val pendingCall by NotificationRoute.pending.collectAsStateWithLifecycle()
    // The effect is keyed on both the route and incoming, so a route that arrives before the call
    // starts ringing waits. It fires once incoming turns true. The route is read fresh from the
    // flow rather than from the captured value.
    LaunchedEffect(pendingCall, callState.incoming) {
        val route = NotificationRoute.pending.value
        if (route is NotificationRoute.Call &&
            route.accepted && route.matchId == match.matchId &&
            callState.incoming
        ) {
            // Consume the route so this only fires once.
            NotificationRoute.pending.value = null
            // Only accept when recording is already permitted.
            val micGranted = ContextCompat.checkSelfPermission(
                appCtx, android.Manifest.permission.RECORD_AUDIO
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // Without the permission the route is still cleared, so this effect makes no second
            // attempt for the same notification.
            if (micGranted) callVm.accept()
        }
    }

    // For example, state COMPANION with stage not Revealed and no dismissal shows the banner.
    // Either Revealed or a tap on ✕ switches the slot to the daily fact card.
    val showPairRoundInvite = match.state == MatchState.COMPANION &&
        pairRound.stage !is PairRoundStage.Revealed && !pairRoundDismissed

    // Children of the Box are drawn in order, so the call overlay, disconnect dialog and report
    // screen each sit above the content before them.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The header appears only with the gate, because ChatScreen gets the same report, end
            // and settings actions itself.
            if (showGate) {
                CompanionHeader(
                    match = match,
                    onReport = { reporting = true },
                    onDisconnect = { vm.askDisconnect() },
                    onHotline = { hotline = true },
                    onSettings = { showSettings = true },
                )
            }

            if (showGate) {
                // The gate's callbacks go straight to the icebreaker view model, and this screen
                // keeps none of its draft or sending state.
                IcebreakerScreen(
                    otherName = match.otherName,
                    state = ice.gate,
                    draft = ice.draft,
                    sending = ice.sending,
                    error = ice.error,
                    onDraftChange = iceVm::onDraft,
                    onSubmit = iceVm::submit,
                    onContinue = iceVm::onContinue
                )
            } else {
                // Normal chat once the gate is done.
                val chatVm = chatViewModel(match.matchId, match.otherUid)
                // onBack is an empty lambda here, so chat's back action does nothing on this
                // screen.
                ChatScreen(
                    otherName = match.otherName,
                    viewModel = chatVm,
                    otherPhotoUrl = match.otherPhoto,
                    onReport = { reporting = true },
                    onEnd = { vm.askDisconnect() },
                    onSettings = { showSettings = true },
                    onCall = startCall,
                    onBack = {},
                    // Pair-round invite above the standing daily card. Shown
                    // only once the match is in COMPANION and the round hasn't
                    // been revealed or dismissed.
                    extraHeader = {
                        if (showPairRoundInvite) {
                            // The first argument opens the round screen and the second hides the
                            // banner for the saved lifetime of pairRoundDismissed.
                            PairRoundInviteBanner({ showPairRound = true }, { pairRoundDismissed = true })
                        } else if (match.state == MatchState.COMPANION) {
                            // Outside COMPANION the header slot stays empty.
                            DailyFactCard(dailyFactVm)
                        }
                    }
                )
            }
        }

        if (callState.active) {
            // The overlay is drawn over chat or the gate whenever a call is active, whether it was
            // started here or accepted from a notification.
            CallOverlay(callVm, match.otherPhoto)
        }

        if (state.showDisconnectDialog) {
            // Confirm and dismiss both go through the view model, which owns showDisconnectDialog
            // and busy.
            DisconnectDialog(
                otherName = match.otherName,
                busy = state.busy,
                onConfirm = { vm.disconnect() },
                onDismiss = { vm.dismissDisconnect() }
            )
        }

        if (reporting) {
            // The report is filed against the other user with this matchId. Cancel clears the flag
            // and resets safety state, so a later report does not start with an old error.
            ReportScreen(
                otherName = match.otherName,
                sending = safety.busy,
                error = safety.error,
                onSubmit = { reason, detail ->
                    safetyVm.report(match.otherUid, reason, detail, match.matchId)
                },
                onCancel = {
                    reporting = false
                    safetyVm.reset()
                }
            )
        }
    }
}

// Chat view model scoped to the ViewModelStore, one per match.
@Composable
private fun chatViewModel(matchId: String, otherUid: String): ChatViewModel =
    viewModel(
        key = "chat:$matchId",
        factory = viewModelFactory {
            // The initializer runs once per "chat:" key, so returning to chat reuses the same
            // ChatViewModel and its state.
            initializer { ChatViewModel(matchId, otherUid) }
        }
    )

/**
 * Row of avatar, name and text actions shown above the icebreaker gate, followed by a 1dp divider.
 * It emits two siblings into the caller's Column.
 */
@Composable
private fun CompanionHeader(
    match: MatchSummary,
    onDisconnect: () -> Unit,
    onReport: () -> Unit,
    onHotline: () -> Unit,
    onSettings: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // 38dp avatar circle.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(lineColor, CircleShape),
        ) {
            // With no photo, only the lineColor circle background shows.
            match.otherPhoto?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        // The weight takes the free width, which pushes the four actions to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = match.otherName,
                color = softText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            if (match.state == MatchState.COMPANION) {
                // Continuing-conversation indicator.
                Caption("Companion Mode")
            }
        }
        // Talk to me — opens the hotline screen.
        Text(
            text = "Talk to me",
            color = sageGreen,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(onClick = onHotline)
        )
        Spacer(Modifier.size(16.dp))
        Text(
            text = "Report",
            color = mutedText,
            fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onReport)
        )
        Spacer(Modifier.size(16.dp))
        Text(
            text = "End",
            color = mutedText,
            fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onDisconnect)
        )
        Spacer(Modifier.size(14.dp))
        Text(
            text = "⚙",
            color = mutedText,
            fontSize = 17.sp,
            modifier = Modifier.clickable(onClick = onSettings)
        )
    }
    // The divider sits outside the Row so that it spans the full width without the row's padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(lineColor)
    )
}

/**
 * Inline banner inviting the pair to answer the round. Tapping opens the
 * round; dismissing hides the invite.
 */
@Composable
private fun PairRoundInviteBanner(onOpen: () -> Unit, onDismiss: () -> Unit) {
    // SpaceBetween with the weighted column keeps the ✕ at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(sageLight, AuraShape.card)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Only the text column opens the round, so a tap on ✕ dismisses without opening it.
        Column(modifier = Modifier.weight(1f).clickable(onClick = onOpen)) {
            Text(
                text = "Five quick questions",
                color = softText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Answer them and you'll each get a short intro of the other.",
                color = mutedText,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.size(12.dp))
        Text(
            text = "✕",
            color = mutedText,
            fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onDismiss)
        )
    }
    // The spacer adds a 1dp gap between the banner and the chat content below it.
    Spacer(Modifier.height(1.dp))
}

/**
 * Confirm is disabled while busy so that a disconnect in progress is not sent twice. Cancel, back
 * and outside taps all call onDismiss.
 */
@Composable
private fun DisconnectDialog(
    otherName: String,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { Text("End") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("End things with $otherName?", color = softText) },
        text = { Text("You won't be able to message each other after this.") },
        containerColor = offWhite,
    )
}

// ============================================================================
// Cooldown Screen — a short note and a ready button.
// ============================================================================

@Composable
fun CooldownScreen(
    onReady: () -> Unit,
    vm: CompanionViewModel = viewModel()
) {
    // busy from the shared view model gates the ready button.
    val state by vm.state.collectAsStateWithLifecycle()
    ScreenScaffold {
        Title("Take some time.", centered = true)
        Spacer(Modifier.height(14.dp))
        BodyText(
            "That connection has ended. There's no rush and nothing waiting on you — come back when you actually want to.",
            centered = true
        )
        Spacer(Modifier.height(36.dp))
        // Keyed on vm and onReady, the remembered lambda stays the same across recompositions and
        // is rebuilt only when either of them changes.
        val readyClick = remember(vm, onReady) { { vm.readyForMatchesAgain(onReady) } }
        // While busy the button is disabled, so readyForMatchesAgain cannot be started again until
        // the current call finishes.
        AuraButton(
            text = "I'm ready to meet someone new",
            onClick = readyClick,
            enabled = !state.busy
        )
    }
}
