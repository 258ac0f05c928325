/*
 * Drives a multi-step profile setup flow. Every edit becomes a copy of one immutable
 * ProfileUiState held in a StateFlow that the UI observes. For a signed-in user, a saved draft is
 * restored on creation, and later changes are written back after a half-second pause. Photos are
 * compressed into an in-memory map as soon as they are picked, so submit only uploads those bytes
 * to Firebase Storage, then writes the profile document and flags the user document. Failures at
 * any stage become a user-facing errorMessage on the same state.
 */
package com.privelor.aavam.profile

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

class ProfileViewModel(app: Application) : AndroidViewModel(app) {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    // Photo bytes compressed once at pick time; submit only uploads these.
    private val compressed = mutableMapOf<Uri, ByteArray>()

    // Restore this user's saved draft, then keep saving changes (debounced)
    // while the profile is neither complete nor being submitted.
    init {
        // Without a signed-in user no draft is restored and none is ever saved.
        auth.currentUser?.uid?.let { uid ->
            val context = getApplication<Application>().applicationContext
            ProfileDraft.load(context, uid)?.let { saved ->
                _state.value = saved
            }
            viewModelScope.launch {
                // drop(1) skips the value the flow holds when collection starts, so the draft just
                // loaded is not saved straight back. debounce(500) writes only a state that stays
                // unchanged for 500 ms, so a burst of typing produces one save.
                state.drop(1).debounce(500).collect { current ->
                    if (current.complete || current.submitting) return@collect
                    ProfileDraft.save(context, uid, current)
                }
            }
        }
    }

    // Preference categories where a new pick replaces the previous one.
    private val singleChoicePreferences = setOf("proximity")

    /**
     * Adds the picked photos (at most six in total) and compresses each new one
     * right away. Photos that can't be read are removed again and reported.
     */
    fun addPhotos(uris: List<Uri>) {
        // Existing photos stay first and new picks are appended. distinct drops re-picked URIs,
        // and take keeps the first six. For example, 5 existing photos plus 3 picked gives 8,
        // trimmed to 6, so the last two picks are dropped without a message.
        val merged = (_state.value.photos + uris).distinct().take(MAX_PHOTOS)
        _state.update { it.copy(photos = merged, errorMessage = null) }
        viewModelScope.launch {
            val failed = mutableListOf<Uri>()
            var firstReason: String? = null
            // Walks the whole merged list, but the containsKey check skips photos already
            // compressed, so only newly added ones are read.
            for (uri in merged) {
                if (compressed.containsKey(uri)) continue
                try {
                    compressed[uri] = ImageCompression.compress(
                        getApplication<Application>().contentResolver, uri)
                } catch (e: Exception) {
                    Log.w("ProfilePhotos", "could not read $uri", e)
                    failed += uri
                    if (firstReason == null) {
                        // Only the first failure's reason reaches the message. It is lowercased
                        // because it is inserted mid-sentence, and it falls back to the
                        // exception's class name when there is no message.
                        firstReason = e.message?.lowercase(Locale.ROOT) ?: e.javaClass.simpleName
                    }
                }
            }
            if (failed.isNotEmpty()) {
                val reason = firstReason ?: "unknown"
                _state.update {
                    // Removal is applied to the current state rather than to merged, so reordering
                    // or removals made while compression ran are kept.
                    it.copy(photos = it.photos - failed.toSet(),
                        errorMessage = if (failed.size == 1)
                            "That photo couldn't be added — $reason."
                        else "${failed.size} photos couldn't be added — $reason.")
                }
            }
        }
    }

    fun removePhoto(uri: Uri) {
        // The cached bytes go too, so re-adding the same URI later compresses it again.
        compressed -= uri
        _state.update { it.copy(photos = it.photos - uri, errorMessage = null) }
    }

    fun makePrimary(uri: Uri) = _state.update {
        // Moves the photo to the front and keeps the others in order. For example, [a, b, c] with
        // c gives [c, a, b].
        it.copy(photos = listOf(uri) + (it.photos - uri))
    }

    /**
     * Text fields are cut to 40, 80 or 1000 characters rather than rejected. Numeric setters store
     * the value unchecked. Every setter clears errorMessage, so a stale error disappears once the
     * user edits.
     */
    fun onName(v: String) = _state.update { it.copy(displayName = v.take(40), errorMessage = null) }
    fun onAge(v: Int) = _state.update { it.copy(age = v, errorMessage = null) }
    fun onGender(v: String) = _state.update { it.copy(gender = v, errorMessage = null) }
    fun onBirthDay(v: Int) = _state.update { it.copy(birthDay = v, errorMessage = null) }
    fun onBirthMonth(v: Int) = _state.update { it.copy(birthMonth = v, errorMessage = null) }
    fun onBirthYear(v: Int) = _state.update { it.copy(birthYear = v, errorMessage = null) }
    fun onBirthHour(v: Int) = _state.update { it.copy(birthHour = v, errorMessage = null) }
    fun onBirthMinute(v: Int) = _state.update { it.copy(birthMinute = v, errorMessage = null) }
    fun onBirthPlace(v: String) = _state.update { it.copy(birthPlace = v.take(80), errorMessage = null) }
    fun onBio(v: String) = _state.update { it.copy(bio = v.take(1000), errorMessage = null) }

    fun toggleHobby(id: String) = _state.update {
        val set = when {
            id in it.hobbies -> it.hobbies - id
            // Once MAX_SELECTION hobbies are chosen, further picks are ignored, but removing one
            // still works through the first branch.
            it.hobbies.size >= HobbyVocabulary.MAX_SELECTION -> it.hobbies
            else -> it.hobbies + id
        }
        it.copy(hobbies = set, errorMessage = null)
    }

    /** One tap sets it, tapping the same one again clears it. */
    fun setAttribute(key: String, id: String) = _state.update {
        val next = it.attributes.toMutableMap()
        // Tapping the already selected option removes the key, so no value and a cleared value
        // look the same.
        if (next[key] == id) {
            next.remove(key)
        } else {
            next[key] = id
        }
        // A district only makes sense within its state, so a state picked or cleared drops it.
        if (key == "state") next.remove("district")
        it.copy(attributes = next, errorMessage = null)
    }

    fun clearPreference(key: String) = _state.update {
        it.copy(preferences = it.preferences - key, errorMessage = null)
    }

    /**
     * Toggles one option of a preference category. In single-choice categories
     * a new pick replaces the previous one. Changing the states keeps only the
     * district picks that still belong to one of them.
     */
    fun togglePreference(key: String, id: String) = _state.update {
        val cur = it.preferences[key] ?: emptySet()
        val next = when {
            id in cur -> cur - id
            // In a single-choice category, a different option replaces the set. Tapping the
            // selected one still clears it through the first branch.
            key in singleChoicePreferences -> setOf(id)
            else -> cur + id
        }
        val map = it.preferences.toMutableMap()
        // Empty sets are removed, so an absent key always means no preference, matching
        // clearPreference.
        if (next.isEmpty()) map.remove(key) else map[key] = next
        if (key == "state") {
            // Recomputes the allowed districts from every state still selected. For example, with
            // states {A, B} and districts {a1, b1}, deselecting B leaves {a1}. Deselecting the
            // last state leaves no valid districts, so the district key is removed.
            val validDistricts = next.flatMap { st -> IndianRegions.districtsOf(st) }
                .map { district -> district.id }.toSet()
            val remaining = (map["district"] ?: emptySet()).intersect(validDistricts)
            if (remaining.isEmpty()) map.remove("district") else map["district"] = remaining
        }
        it.copy(preferences = map, errorMessage = null)
    }

    fun toggleSeeking(id: String) = _state.update {
        it.copy(seekingGenders = if (id in it.seekingGenders) it.seekingGenders - id
                                 else it.seekingGenders + id,
                errorMessage = null)
    }

    /** Null means no distance chosen yet. */
    fun onMaxDistance(km: Int?) = _state.update { it.copy(maxDistanceKm = km, errorMessage = null) }

    // Turning location sharing off also clears the chosen distance. On, it sends the last known
    // fix; without one (or without permission) sharing turns back off. Off clears it on the server.
    fun onLocationShared(shared: Boolean) {
        // The toggle shows at once, before the location call finishes.
        _state.update {
            it.copy(maxDistanceKm = if (shared) it.maxDistanceKm else null,
                locationShared = shared, errorMessage = null)
        }
        viewModelScope.launch {
            if (!shared) LocationRepository.clear()
            else if (!LocationRepository.refresh(getApplication<Application>()))
                // A false result from refresh reverts the toggle and the distance, so the UI never
                // shows sharing that did not happen.
                _state.update { it.copy(locationShared = false, maxDistanceKm = null) }
        }
    }

    fun onAgeRange(min: Int, max: Int) = _state.update {
        // Each bound is clamped on its own. For example, (10, 120) is stored as 18 and 100.
        it.copy(ageMin = min.coerceIn(18, 99), ageMax = max.coerceIn(19, 100))
    }

    fun onIntent(v: Boolean) = _state.update { it.copy(intentAccepted = v, errorMessage = null) }

    fun next() {
        val s = _state.value
        // An incomplete step blocks both advancing and submitting.
        if (!s.canAdvance) return
        // On the last step, next submits instead of moving on.
        if (s.isLast) return submit()
        val steps = ProfileStep.entries
        _state.update { it.copy(step = steps[steps.indexOf(it.step) + 1]) }
    }

    fun back(): Boolean {
        val steps = ProfileStep.entries
        val i = steps.indexOf(_state.value.step)
        // False tells the caller there was no earlier step to go back to.
        if (i == 0) return false
        _state.update { it.copy(step = steps[i - 1]) }
        return true
    }

    private fun submit() {
        // Without a user, only an error is shown and nothing is uploaded.
        val uid = auth.currentUser?.uid ?: return _state.update {
            it.copy(errorMessage = "You've been signed out. Reopen the app.")
        }
        // The snapshot is taken before launching, so edits made during the upload don't change
        // what is saved.
        val s = _state.value
        // submitting = true also pauses draft saving in init and makes retry do nothing until this
        // run ends.
        _state.update { it.copy(submitting = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val meta = StorageMetadata.Builder().setContentType("image/jpeg").build()
                // Photos upload one at a time in list order, so urls keeps the same order and the
                // primary photo's URL comes first. uploadingIndex lets the UI show which photo is
                // in flight.
                val urls = s.photos.mapIndexed { i, uri ->

                    _state.update { it.copy(uploadingIndex = i) }
                    // A failed check throws IllegalStateException, which the catch below turns
                    // into a message through describeFailure.
                    check(uri in compressed) {
                        "photo bytes missing for $uri — compressed at pick time, so this is a bookkeeping bug"
                    }
                    // Random file names mean each attempt writes new objects. Files uploaded by an
                    // earlier failed attempt are not removed here.
                    val ref = storage.reference.child("profiles/$uid/${UUID.randomUUID()}.jpg")
                    ref.putBytes(compressed.getValue(uri), meta).await()
                    ref.downloadUrl.await().toString()
                }
                _state.update { it.copy(uploadingIndex = null) }
                // set replaces the whole document. An unparsable age is stored as 0.
                db.document("profiles/$uid").set(mapOf(
                    "displayName" to s.displayName.trim(),
                    "age" to (s.ageInt ?: 0),
                    "gender" to s.gender,
                    // Date and time only when set; place only when not blank.
                    "birth" to buildMap {
                        s.birthDate?.let { put("date", it) }
                        s.birthTime?.let { put("time", it) }
                        s.birthPlace.trim().takeIf { it.isNotEmpty() }?.let { put("place", it) }
                    },
                    "bio" to s.bio.trim(),
                    "photos" to urls,
                    "hobbies" to s.hobbies.toList(),
                    "seeking" to mapOf(
                        "genders" to s.seekingGenders.toList(),
                        "ageMin" to s.ageMin,
                        "ageMax" to s.ageMax,
                        "maxDistanceKm" to s.maxDistanceKm,
                    ),
                    "attributes" to s.attributes,
                    "preferences" to s.preferences.mapValues { (_, set) -> set.toList() },
                )).await()
                // Firestore's update fails if users/$uid does not exist, and that failure lands in
                // the catch below. intentAccepted is written as a literal true.
                db.document("users/$uid").update(mapOf(
                    "profileComplete" to true, "intentAccepted" to true)).await()
                // The local draft is dropped before the UI is told "complete".
                ProfileDraft.clear(getApplication<Application>().applicationContext, uid)
                // complete = true also stops the draft collector from saving again.
                _state.update { it.copy(submitting = false, complete = true) }
            } catch (e: Exception) {
                Log.e("ProfileSubmit", "profile submit failed", e)
                // Resetting submitting makes retry possible again, and clearing uploadingIndex
                // removes the progress indicator.
                _state.update { it.copy(submitting = false, uploadingIndex = null,
                    errorMessage = describeFailure(e)) }
            }
        }
    }

    /** Turns a submit failure into a message for the user. */
    private fun describeFailure(e: Exception): String = when {
        // Order matters. The specific StorageException codes must come before the general
        // StorageException branch, or they would never be reached.
        e is FirebaseFirestoreException && e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED ->
            "We couldn't save this — the server refused the write. This is our bug, " +
            "not yours. Please tell Sam you saw \"permission denied at profile save\"."
        e is StorageException && e.errorCode == StorageException.ERROR_NOT_AUTHORIZED ->
            "Your photos couldn't be uploaded — the server refused them. Please tell " +
            "Sam you saw \"storage not authorized\"."
        e is StorageException && e.errorCode == StorageException.ERROR_QUOTA_EXCEEDED ->
            "Photo storage is full on our side. Please tell Sam."
        e is StorageException ->
            "Your photos couldn't be uploaded. Check your connection and try again."
        e is FirebaseFirestoreException && e.code == FirebaseFirestoreException.Code.UNAVAILABLE ->
            "No connection to the server. Check your internet and try again."
        // Cancellation lands here too, since it is an Exception.
        e is CancellationException ->
            "That got interrupted. Try again."
        // This branch also covers the missing-bytes check in submit.
        e is IllegalStateException ->
            "Something went wrong on our side: ${e.message ?: "no detail"}. Please tell Sam."
        else ->
            "Couldn't save your profile (${e.javaClass.simpleName}: ${e.message ?: "no detail"}). " +
            "Please tell Sam what this says."
    }

    /**
     * Retrying resubmits the current state, including any edits made after the failure.
     */
    fun retry() {
        // Ignored while a submit is already running.
        if (!_state.value.submitting) submit()
    }
    companion object {
        /**
         * The cap addPhotos applies after merging new picks.
         */
        const val MAX_PHOTOS = 6
        const val AGE_MIN = 18
        const val AGE_MAX = 60
        /**
         * A list of 43 ages, 18 to 60 inclusive.
         */
        val AGE_RANGE = (AGE_MIN..AGE_MAX).toList()
    }
}
