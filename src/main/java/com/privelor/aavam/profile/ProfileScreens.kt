/*
 * Provides the profile wizard, the bio-and-hobbies editor and the preferences editor as Compose
 * screens over their view models. Each screen collects its view model's state, and each input
 * calls back a view model method, so the screens only render state and forward events. Frame gives
 * every screen the same layout: a header, a scrolling body, an error line and a bottom button row.
 * PreferenceFields, HobbyChoices, Choices and NumberField are shared between the wizard and the
 * editors. Completion or leaving is reported through the onCompleted and onDone callbacks.
 */
package com.privelor.aavam.profile

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.privelor.aavam.ui.components.AuraButton
import com.privelor.aavam.ui.components.AuraProgressBar
import com.privelor.aavam.ui.components.AuraTextField
import com.privelor.aavam.ui.components.BodyText
import com.privelor.aavam.ui.components.Caption
import com.privelor.aavam.ui.components.ChoiceCard
import com.privelor.aavam.ui.components.ErrorNote
import com.privelor.aavam.ui.components.LoadingScreen
import com.privelor.aavam.ui.components.ScreenScaffold
import com.privelor.aavam.ui.components.Title
import com.privelor.aavam.ui.theme.AuraShape

/** The profile wizard, one [ProfileStep] at a time; calls [onCompleted] once the profile is saved. */
@Composable
fun ProfileScreen(onCompleted: () -> Unit, vm: ProfileViewModel = viewModel()) {
    // State is collected with the lifecycle, so the screen recomposes on each new state and stops
    // collecting while in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on complete, the effect reruns only when that flag changes, so onCompleted fires once
    // when it becomes true.
    LaunchedEffect(state.complete) { if (state.complete) onCompleted() }
    // Back steps within the wizard except on the first step and during a submit. In those cases
    // the handler is disabled and back falls through to the default handling.
    BackHandler(state.step != ProfileStep.PHOTOS && !state.submitting) { vm.back() }
    // A failed submit turns the last step's button into "Try again".
    val failed = state.isLast && state.errorMessage != null
    // While a photo uploads, the caption counts photos; index 1 of 4 reads "Uploading photo 2 of
    // 4". Otherwise it shows the step's ordinal plus one over the number of steps. The Back button
    // exists only after the first step, and the Next button switches its action to retry when
    // failed.
    Frame(
        top = {
            AuraProgressBar(state.progress)
            Spacer(Modifier.height(10.dp))
            Caption(state.uploadingIndex?.let { "Uploading photo ${it + 1} of ${state.photos.size}" }
                ?: "Step ${state.step.ordinal + 1} of ${ProfileStep.entries.size}")
        },
        error = state.errorMessage,
        bottom = {
            if (state.step != ProfileStep.PHOTOS)
                AuraButton("Back", { vm.back() }, Modifier.weight(1f), enabled = !state.submitting)
            AuraButton(
                text = if (failed) "Try again" else "Next",
                onClick = if (failed) vm::retry else vm::next,
                modifier = Modifier.weight(1f),
                enabled = state.canAdvance,
                loading = state.submitting,
            )
        },
    ) {
        // Each step renders only its own fields. Whether Next is enabled comes from
        // state.canAdvance, not from this code.
        when (state.step) {
            ProfileStep.PHOTOS -> PhotosStep(state, vm)
            ProfileStep.BASICS -> {
                Title("About you")
                AuraTextField(state.displayName, vm::onName, Modifier.fillMaxWidth(), placeholder = "First name")
                // Only an age within AGE_MIN..AGE_MAX reaches onAge; other text stays in the field
                // without being sent.
                NumberField(state.age, "Age (18–60)", ProfileViewModel.AGE_MIN..ProfileViewModel.AGE_MAX, vm::onAge)
                Caption("Gender")
                // Exactly one gender shows as selected, because selection compares each id with
                // the single stored gender.
                Choices(Genders.all, { it == state.gender }, vm::onGender)
                AuraTextField(state.bio, vm::onBio, Modifier.fillMaxWidth(),
                    placeholder = "A few lines about you", singleLine = false)
                // The count uses the trimmed bio, so leading and trailing spaces do not count
                // towards the 20–1000 range.
                Caption("${state.bio.trim().length} of 20–1000 characters")
            }
            ProfileStep.ABOUT -> {
                Title("A little more (optional)")
                Caption("Birth date")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each of day, month and year checks only its own range. Turning the three
                    // into a date is left to the view model handlers.
                    NumberField(state.birthDay, "Day", 1..31, vm::onBirthDay, Modifier.weight(1f))
                    NumberField(state.birthMonth, "Month", 1..12, vm::onBirthMonth, Modifier.weight(1f))
                    NumberField(state.birthYear, "Year", 1900..2100, vm::onBirthYear, Modifier.weight(1f))
                }
                Caption("Birth time (24h)")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField(state.birthHour, "Hour", 0..23, vm::onBirthHour, Modifier.weight(1f))
                    NumberField(state.birthMinute, "Minute", 0..59, vm::onBirthMinute, Modifier.weight(1f))
                }
                AuraTextField(state.birthPlace, vm::onBirthPlace, Modifier.fillMaxWidth(), placeholder = "Birth place")
                // Each self attribute takes one value, stored in state.attributes under the
                // attribute's key.
                PartnerPreferences.selfAttributes.forEach { a ->
                    // Districts are offered once a state is picked, from that state only.
                    if (a.key == "district" && "state" !in state.attributes) return@forEach
                    val options = if (a.key == "district") IndianRegions.districtsOf(state.attributes["state"]) else a.options
                    Caption(a.selfLabel)
                    // The choice is single-select: a card is selected when its id equals the value
                    // stored for that key.
                    Choices(options.map { it.id to it.label }, { state.attributes[a.key] == it }) { vm.setAttribute(a.key, it) }
                }
            }
            ProfileStep.INTERESTS -> {
                Title("Your interests")
                BodyText("Pick 3 to 12 (${state.hobbies.size} picked).")
                // Hobbies are toggled in a set, and the count in the line above reads its size
                // live.
                HobbyChoices(state.hobbies, vm::toggleHobby)
            }
            ProfileStep.PREFERENCES -> {
                Title("Who you'd like to meet")
                PreferenceFields(state.seekingGenders, state.ageMin, state.ageMax, state.locationShared,
                    state.maxDistanceKm, state.preferences, vm::toggleSeeking, vm::onAgeRange,
                    vm::onLocationShared, vm::onMaxDistance, vm::togglePreference)
                // The card toggles by passing the opposite of the current intent value.
                ChoiceCard("I'm here for a real, committed relationship", state.intentAccepted,
                    { vm.onIntent(!state.intentAccepted) })
            }
        }
    }
}

@Composable
private fun PhotosStep(state: ProfileUiState, vm: ProfileViewModel) {
    // The picker lets one pick return up to MAX_PHOTOS images, and hands the chosen URIs to
    // addPhotos.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ProfileViewModel.MAX_PHOTOS), vm::addPhotos)
    Title("Add your photos")
    BodyText("At least one, up to six. The first is your main photo.")
    // Photos are laid out three per row. The repeat below pads a short last row with spacers so
    // tiles keep one width: 4 photos give rows of 3 and 1, plus 2 spacers.
    state.photos.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { uri ->
                Column(Modifier.weight(1f)) {
                    AsyncImage(uri, "Photo", Modifier.fillMaxWidth().aspectRatio(0.8f).clip(AuraShape.input),
                        contentScale = ContentScale.Crop)
                    Caption("Remove", Modifier.clickable { vm.removePhoto(uri) })
                    // The first photo in the list is the main one; any other can be moved to first
                    // with "Make main".
                    if (uri == state.photos.first()) Caption("Main photo")
                    else Caption("Make main", Modifier.clickable { vm.makePrimary(uri) })
                }
            }
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    // The button is disabled once MAX_PHOTOS photos are held, and the request asks for images
    // only.
    AuraButton("Add photos", { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        enabled = state.photos.size < ProfileViewModel.MAX_PHOTOS)
}

/** Edits the profile's bio and hobbies; [onDone] after saving, or to leave without saving. */
@Composable
fun EditProfileScreen(onDone: () -> Unit, vm: EditProfileViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Back calls onDone directly, leaving without saving.
    BackHandler(onBack = onDone)
    // A failed load keeps loading set, so the error is shown instead of the loader.
    if (state.loading && state.error == null) return LoadingScreen()
    Frame(
        top = { EditTop("Edit profile", onDone) },
        error = state.error,
        bottom = { AuraButton("Save", { vm.save(onDone) }, enabled = state.canSave, loading = state.saving) },
    ) {
        AuraTextField(state.bio, vm::onBio, Modifier.fillMaxWidth(), placeholder = "About you", singleLine = false)
        // This count uses the raw bio length, spaces included, unlike the wizard's trimmed count.
        Caption("${state.bio.length} of ${EditProfileViewModel.BIO_MAX} characters")
        HobbyChoices(state.hobbies, vm::toggleHobby)
    }
}

/** Edits who the user would like to meet; [onDone] after saving, or to leave without saving. */
@Composable
fun EditPreferencesScreen(onDone: () -> Unit, vm: EditPreferencesViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    BackHandler(onBack = onDone)
    // Here the loading flag alone decides whether the loader shows.
    if (state.loading) return LoadingScreen()
    Frame(
        top = { EditTop("Your preferences", onDone) },
        error = state.error,
        bottom = { AuraButton("Save", { vm.save(onDone) }, loading = state.saving) },
    ) {
        PreferenceFields(state.seekingGenders, state.ageMin, state.ageMax, state.locationShared,
            state.maxDistanceKm, state.preferences, vm::toggleSeeking, vm::onAgeRange,
            vm::onLocationShared, vm::onMaxDistance, vm::toggle)
    }
}

@Composable
private fun EditTop(title: String, onBack: () -> Unit) {
    // The text link uses the same onDone as the system back.
    Caption("‹ Back", Modifier.clickable(onClick = onBack))
    Spacer(Modifier.height(8.dp))
    Title(title)
}

/** Header, a scrolling middle, the error line and a row of buttons pinned at the bottom. */
@Composable
private fun Frame(
    top: @Composable () -> Unit,
    error: String?,
    bottom: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    ScreenScaffold(centered = false, horizontalPadding = 24) {
        top()
        Spacer(Modifier.height(20.dp))
        // The body takes the height left over and scrolls on its own, so the header, error line
        // and buttons stay fixed.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        ErrorNote(error)
        Spacer(Modifier.height(16.dp))
        // Buttons given weight(1f) share the row's width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), content = bottom)
    }
}

/** Seeking, age range, location sharing with the distance, and the partner preferences. */
@Composable
private fun PreferenceFields(
    seeking: Set<String>, ageMin: Int, ageMax: Int, locationShared: Boolean, maxDistanceKm: Int?,
    preferences: Map<String, Set<String>>, onSeeking: (String) -> Unit, onAgeRange: (Int, Int) -> Unit,
    onLocationShared: (Boolean) -> Unit, onDistance: (Int?) -> Unit, onToggle: (String, String) -> Unit,
) {
    // Sharing turns on only with the coarse-location permission granted.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The callback gets true only when the permission was granted; on refusal nothing changes
        // and sharing stays off.
        if (it) onLocationShared(true)
    }
    Caption("I'd like to meet")
    Choices(Genders.all, { it in seeking }, onSeeking)
    Caption("Aged")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each field sends the new bound paired with the other current one. From accepts 18–99 and
        // To accepts 19–100, each checked on its own.
        NumberField(ageMin, "From", 18..99, { onAgeRange(it, ageMax) }, Modifier.weight(1f))
        NumberField(ageMax, "To", 19..100, { onAgeRange(ageMin, it) }, Modifier.weight(1f))
    }
    ChoiceCard("Share my approximate location", locationShared, {
        // Turning sharing off needs no permission, while turning it on first asks for coarse
        // location.
        if (locationShared) onLocationShared(false) else askLocation.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    })
    // Distance limits appear only while sharing is on, and the one equal to maxDistanceKm is shown
    // selected.
    if (locationShared) Choices(PartnerPreferences.distanceLimits.map { it to PartnerPreferences.distanceLabel(it) },
        { it == maxDistanceKm }, onDistance)
    PartnerPreferences.all.forEach { a ->
        // Districts come from the picked states only.
        val options = if (a.key != "district") a.options
            else preferences["state"].orEmpty().flatMap { IndianRegions.districtsOf(it) }.distinct()
        // An attribute with no options is skipped, so the district section stays hidden until a
        // state is picked.
        if (options.isEmpty()) return@forEach
        Caption(a.partnerLabel)
        // These choices are multi-select: a card is selected when its id is in the set for that
        // key.
        Choices(options.map { it.id to it.label }, { it in preferences[a.key].orEmpty() }) { onToggle(a.key, it) }
    }
}

@Composable
private fun HobbyChoices(selected: Set<String>, onToggle: (String) -> Unit) {
    // Each hobby group gets a caption followed by that group's hobbies as cards.
    HobbyVocabulary.groups.forEach { group ->
        Caption(group)
        Choices(HobbyVocabulary.byGroup(group).map { it.id to it.label }, { it in selected }, onToggle)
    }
}

/** Choice cards two to a row. */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: (T) -> Boolean, onPick: (T) -> Unit) {
    // Options go two to a row. With 5 options there are 3 rows, and the spacer fills the odd last
    // row so its card keeps half width.
    options.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (id, label) -> ChoiceCard(label, selected(id), { onPick(id) }, Modifier.weight(1f)) }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** A digits-only field; a number within [range] is passed on as it is typed. */
@Composable
private fun NumberField(value: Int?, hint: String, range: IntRange, onValue: (Int) -> Unit,
                        modifier: Modifier = Modifier.fillMaxWidth()) {
    // The text is saved across recreation and is initialised from value only once, so later
    // changes to value do not reset it.
    var text by rememberSaveable { mutableStateOf(value?.toString().orEmpty()) }
    AuraTextField(text, { t ->
        text = t.filter(Char::isDigit).take(4)
        // Empty or out-of-range text calls nothing, so the view model keeps its last valid value.
        // Typing "25" into the age field sends nothing at "2" and sends 25 at "25".
        text.toIntOrNull()?.takeIf { it in range }?.let(onValue)
    }, modifier, placeholder = hint, keyboardType = KeyboardType.Number)
}
