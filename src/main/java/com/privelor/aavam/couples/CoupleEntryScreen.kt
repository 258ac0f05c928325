package com.privelor.aavam.couples

import com.privelor.aavam.notify.NotificationRoute
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privelor.aavam.ui.components.LoadingScreen

/**
 * Couples entry point. Resolves the signed-in user's relationship stage then renders pairing,
 * the companion, the milestones list, or a loader.
 */
@Composable
fun CoupleEntryScreen(onUnlinked: () -> Unit) {
    val vm: RelationshipViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    var showingMilestones by remember { mutableStateOf(false) }

    // Keyed on Unit, so resolve runs once when this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.resolve() }
    // A tapped milestone notification opens the milestones.
    val route by NotificationRoute.pending.collectAsStateWithLifecycle()
    LaunchedEffect(route) { if (NotificationRoute.consume<NotificationRoute.Couple>() != null) showingMilestones = true }

    when {
        state.loading -> LoadingScreen()
        state.stage is CoupleStage.Unset -> LoadingScreen()
        state.stage is CoupleStage.AwaitingPartner ->
            PairingScreen(vm)
        state.stage is CoupleStage.Linked -> {
            // The cast is needed because state is a delegated property, so the when branch cannot
            // smart-cast it.
            val stage = state.stage as CoupleStage.Linked
            if (showingMilestones) {
                // Kept in the view-model store under coupleId, so returning to milestones reuses
                // the instance and a different couple gets a new one.
                val milestonesVm: MilestonesViewModel = viewModel(
                    key = "milestones:${stage.coupleId}",
                    factory = viewModelFactory { initializer { MilestonesViewModel(stage.coupleId) } }
                )
                MilestonesScreen(
                    coupleId = stage.coupleId,
                    onBack = { showingMilestones = false },
                    vm = milestonesVm
                )
            } else {
                CoupleCompanionScreen(
                    coupleId = stage.coupleId,
                    partnerName = stage.partnerName,
                    onUnlinked = onUnlinked,
                    onOpenMilestones = { showingMilestones = true },
                    relationshipVm = vm
                )
            }
        }
    }
}
