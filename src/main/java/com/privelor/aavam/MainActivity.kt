/*
 * Publishes notification routing data from incoming intents into the shared
 * NotificationRoute.pending value and hosts the Compose UI. AppRoot asks the auth view model to
 * resolve a start destination and then shows the screen for whatever destination its state
 * reports. Each screen's completion callback calls resolveStartDestination again, so the view
 * model decides every next step. PerUser wraps all of this in a view-model store keyed by the
 * signed-in uid. When that uid changes, the previous store is cleared.
 */
package com.privelor.aavam

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.google.firebase.auth.FirebaseAuth
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privelor.aavam.assessment.AssessmentScreen
import com.privelor.aavam.auth.AuthUiState
import com.privelor.aavam.auth.AuthViewModel
import com.privelor.aavam.auth.Destination
import com.privelor.aavam.auth.LoginScreen
import com.privelor.aavam.auth.OtpScreen
import com.privelor.aavam.companion.CompanionScreen
import com.privelor.aavam.companion.CooldownScreen
import com.privelor.aavam.couples.CoupleEntryScreen
import com.privelor.aavam.couples.RelationshipStatusScreen
import com.privelor.aavam.couples.RelationshipViewModel
import com.privelor.aavam.match.MatchFeedScreen
import com.privelor.aavam.notify.NotificationRoute
import com.privelor.aavam.profile.ProfileScreen
import com.privelor.aavam.safety.ConsentScreen
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.theme.AavamTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read only on a fresh start, so an activity recreated with saved state does not publish
        // the launch intent's route a second time.
        if (savedInstanceState == null) NotificationRoute.pending.value = NotificationRoute.readFrom(intent)
        setContent { AavamTheme { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the already running activity replaces whatever route is pending.
        NotificationRoute.pending.value = NotificationRoute.readFrom(intent)
    }
}

/**
 * Root navigation — resolves the start destination once and shows the
 * screen for the current destination.
 */
@Composable
fun AppRoot(vm: AuthViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once when AppRoot enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.resolveStartDestination() }

    // The key is null on LOGIN so that signing out drops the last user's store. For example, user
    // A signs out, the key becomes null and A's store is cleared. User B then signs in, the key
    // becomes B's uid and B gets a fresh store.
    PerUser(if (state.destination == Destination.LOGIN) null else FirebaseAuth.getInstance().currentUser?.uid) {
    when (state.destination) {
        // A null destination means resolution has not finished yet.
        null -> LoadingScreen()
        Destination.LOGIN -> when (state.phase) {
            AuthUiState.Phase.PHONE_ENTRY -> LoginScreen(vm)
            AuthUiState.Phase.OTP_ENTRY,
            AuthUiState.Phase.VERIFYING -> OtpScreen(vm)
            AuthUiState.Phase.DONE -> LoadingScreen()
        }
        Destination.CONSENT -> ConsentScreen(onAccept = { vm.acceptConsent() }, error = state.error)
        Destination.RELATIONSHIP_STATUS -> {
            // viewModel() reads LocalViewModelStoreOwner, so this instance lives in the current
            // user's store rather than the activity's.
            val relVm: RelationshipViewModel = viewModel()
            RelationshipStatusScreen(
                onChosen = { vm.resolveStartDestination() },
                vm = relVm,
            )
        }
        Destination.ONBOARDING ->
            AssessmentScreen(onComplete = { vm.resolveStartDestination() })
        Destination.PROFILE ->
            ProfileScreen(onCompleted = { vm.resolveStartDestination() })
        Destination.DISCOVERY -> MatchFeedScreen()
        Destination.COMPANION -> CompanionScreen()
        Destination.COOLDOWN ->
            CooldownScreen(onReady = { vm.resolveStartDestination() })
        Destination.COUPLE ->
            CoupleEntryScreen(onUnlinked = { vm.resolveStartDestination() })
    }
}
}

/** Gives each signed-in user a view-model store of their own, so the next user never gets the last one's view models. */
@Composable
private fun PerUser(uid: String?, content: @Composable () -> Unit) {
    // Throws ClassCastException if the composition is hosted by anything other than a
    // ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    val owner = remember(uid) {
        // Delegating to the activity reuses its default factory and creation extras, so view
        // models are built as they would be against the activity.
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory by activity {
            override val viewModelStore = ViewModelStore()
        }
    }
    // Keyed on owner, so the old store is cleared when the uid changes or when PerUser leaves
    // composition. Clearing it runs onCleared on its view models.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
