package com.privelor.aavam.match

import androidx.activity.ComponentActivity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.privelor.aavam.R
import com.privelor.aavam.auth.AuthViewModel
import com.privelor.aavam.interests.InterestTab
import com.privelor.aavam.interests.InterestsViewModel
import com.privelor.aavam.interests.ReceivedInterestsScreen
import com.privelor.aavam.interests.SentInterestsScreen
import com.privelor.aavam.notify.NotificationRoute
import com.privelor.aavam.profile.EditPreferencesScreen
import com.privelor.aavam.profile.EditProfileScreen
import com.privelor.aavam.safety.DeleteAccountScreen
import com.privelor.aavam.safety.ReportScreen
import com.privelor.aavam.safety.SafetyViewModel
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.FeedHeader
import com.privelor.aavam.ui.components.FeedScaffold
import com.privelor.aavam.ui.components.HeaderMenu
import com.privelor.aavam.ui.components.HeaderMenuSheet
import com.privelor.aavam.ui.components.InterestsBar
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.theme.AuraShape
import com.privelor.aavam.ui.theme.lineColor
import com.privelor.aavam.ui.theme.mutedText
import com.privelor.aavam.ui.theme.offWhite
import com.privelor.aavam.ui.theme.sageLight
import com.privelor.aavam.ui.theme.softText

private enum class Page { EDIT_PROFILE, EDIT_PREFERENCES, DELETE, REPORT }

/**
 * Discovery: the ranked feed under the header menus and the interests bar; a tapped card or
 * interest row opens the profile. The user's route moves on by itself once a match forms.
 */
@Composable
fun MatchFeedScreen(
    vm: MatchViewModel = viewModel(),
    interestsVm: InterestsViewModel = viewModel(),
    safetyVm: SafetyViewModel = viewModel(),
    authVm: AuthViewModel = viewModel(LocalContext.current as ComponentActivity),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val interests by interestsVm.state.collectAsStateWithLifecycle()
    val safety by safetyVm.state.collectAsStateWithLifecycle()
    val route by NotificationRoute.pending.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var menu by remember { mutableStateOf(HeaderMenu.NONE) }
    var tab by remember { mutableStateOf<InterestTab?>(null) }
    var page by remember { mutableStateOf<Page?>(null) }
    val open = state.open

    // Shown anew (back after a match ends): nothing left open, and the feed as it is now; the first load is the view model's own.
    LaunchedEffect(Unit) { vm.closeProfile(); if (!state.loading) vm.refresh() }
    // A tapped "new interest" notification lands on the received list.
    LaunchedEffect(route) {
        if (NotificationRoute.consume<NotificationRoute.Interest>() != null) tab = InterestTab.RECEIVED
    }
    // A finished deletion signs out; a finished report closes the reported profile and reloads the feed without them.
    LaunchedEffect(safety.done) {
        if (safety.done) {
            if (page == Page.DELETE) authVm.signOut() else { vm.closeProfile(); vm.refresh() }
            page = null
            safetyVm.reset()
        }
    }
    BackHandler(page == null && (open != null || tab != null)) {
        if (open != null) vm.closeProfile() else tab = null
    }

    fun mail(subject: String) {
        menu = HeaderMenu.NONE
        val to = Uri.parse("mailto:" + context.getString(R.string.support_email))
        context.startActivity(Intent(Intent.ACTION_SENDTO, to).putExtra(Intent.EXTRA_SUBJECT, subject))
    }
    fun go(to: Page) { menu = HeaderMenu.NONE; page = to }
    val leave = { page = null; safetyVm.reset() }

    when {
        page == Page.EDIT_PROFILE -> EditProfileScreen(onDone = { page = null })
        page == Page.EDIT_PREFERENCES -> EditPreferencesScreen(onDone = { page = null })
        page == Page.DELETE -> DeleteAccountScreen(
            busy = safety.busy, error = safety.error,
            onConfirm = { safetyVm.requestDeletion() }, onCancel = leave,
        )
        page == Page.REPORT && open != null -> ReportScreen(
            otherName = open.displayName, sending = safety.busy, error = safety.error,
            onSubmit = { reason, detail -> safetyVm.report(open.uid, reason, detail, null) },
            onCancel = leave,
        )
        open != null -> ProfileDetailScreen(
            profile = open, sending = state.sendingInterest, onBack = { vm.closeProfile() },
            onReport = { page = Page.REPORT }, onConnect = { vm.sendInterest() },
        )
        state.opening -> LoadingScreen()
        tab == InterestTab.SENT -> SentInterestsScreen(interests, vm::openProfile, interestsVm::withdraw)
        tab == InterestTab.RECEIVED -> ReceivedInterestsScreen(interests, vm::openProfile, interestsVm::accept)
        else -> FeedScaffold(
            menuOpen = menu,
            onDismissMenu = { menu = HeaderMenu.NONE },
            menu = {
                HeaderMenuSheet(
                    open = menu,
                    onEditProfile = { go(Page.EDIT_PROFILE) },
                    onEditPreferences = { go(Page.EDIT_PREFERENCES) },
                    onHelp = { mail("Help") },
                    onReport = { mail("Report a problem") },
                    onSuggest = { mail("Suggest a feature") },
                    onSignOut = { menu = HeaderMenu.NONE; authVm.signOut() },
                    onDeleteAccount = { go(Page.DELETE) },
                )
            },
        ) {
            Column(Modifier.fillMaxSize().background(offWhite)) {
                Column(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
                    FeedHeader("Discover", menu) { menu = if (menu == it) HeaderMenu.NONE else it }
                }
                InterestsBar(
                    sentCount = interests.sentCount, receivedCount = interests.receivedCount,
                    onSent = { tab = InterestTab.SENT }, onReceived = { tab = InterestTab.RECEIVED },
                )
                Feed(state, Modifier.weight(1f), onRefresh = { vm.refresh() }, onOpen = { vm.openProfile(it) })
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Feed(state: MatchUiState, modifier: Modifier, onRefresh: () -> Unit, onOpen: (String) -> Unit) {
    // The list is always there, even when empty, so a pull reloads after a failure too.
    PullToRefreshBox(isRefreshing = state.loading, onRefresh = onRefresh, modifier = modifier) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { ErrorNote(state.error) }
            if (!state.loading && state.error == null && state.feed.isEmpty()) item {
                BodyText(
                    "No matches yet. We'll show people here as soon as someone fits.",
                    Modifier.fillMaxWidth().padding(top = 40.dp), centered = true,
                )
            }
            items(state.feed, key = { it.uid }) { c -> FeedCard(c) { onOpen(c.uid) } }
        }
    }
}

/** Photo, "Name, age", the score in the tier's colour, the tier's label and the insight. */
@Composable
private fun FeedCard(c: MatchCandidate, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AuraShape.card).background(Color.White)
            .border(1.dp, lineColor, AuraShape.card).clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = c.photoUrl, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.2f).background(sageLight),
        )
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${c.displayName}, ${c.age}", color = softText, fontSize = 19.sp,
                    fontWeight = FontWeight.Medium, fontFamily = FontFamily.Serif,
                )
                c.tier.label?.let { Text(it, color = c.tier.color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                c.insight?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = mutedText, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
            ScoreRing(c.display, c.tier.color, size = 52, strokeWidth = 5)
        }
    }
}
