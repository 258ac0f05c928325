/*
 * Keeps an editable copy of the signed-in user's preferences and seeking criteria in one StateFlow
 * that the UI observes. Construction calls load, which reads the profile document once and fills
 * that state. After that, the toggle, clear and on* methods change only the in-memory state, and
 * each resets saved and error so unsaved edits show. Nothing reaches Firestore until save, which
 * checks the state, marks it as saving and writes both maps in a single update.
 */
package com.privelor.aavam.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Loads the signed-in user's current profiles/{uid}.preferences and writes it back
 * as a map of key → list of values. Single-choice keys (proximity) hold one value and
 * re-tapping it clears it; multi-choice keys toggle membership.
 */
class EditPreferencesViewModel(app: Application) : AndroidViewModel(app) {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Every change goes through update, so each edit is applied to the latest value rather than to
     * a stale copy.
     */
    private val _state = MutableStateFlow(EditPreferencesUiState())
    val state: StateFlow<EditPreferencesUiState> = _state.asStateFlow()

    init { load() }

    /**
     * Keys listed here hold at most one value, so toggle replaces their value instead of adding to
     * it.
     */
    private val singleChoice = setOf("proximity")

    private fun load() {
        // With no signed-in user nothing is fetched, and loading is switched off with an error so
        // the screen leaves its loading state.
        val uid = auth.currentUser?.uid ?: run {
            _state.update { it.copy(loading = false, error = "You've been signed out.") }
            return
        }
        viewModelScope.launch {
            try {
                val snap = db.document("profiles/$uid").get().await()
                // Each stored list becomes a set so toggle can test and change membership without
                // duplicates. A missing or differently shaped field gives an empty map.
                val loaded = (snap.get("preferences") as? Map<String, List<String>>)
                    ?.mapValues { it.value.toSet() }
                    .orEmpty()
                val seeking = snap.get("seeking") as? Map<String, Any?>
                val seekingGenders = (seeking?.get("genders") as? List<String>).orEmpty().toSet()
                // Absent age bounds fall back to 24 and 35, while an absent distance stays null.
                val ageMin = (seeking?.get("ageMin") as? Number)?.toInt() ?: 24
                val ageMax = (seeking?.get("ageMax") as? Number)?.toInt() ?: 35
                val maxDistance = (seeking?.get("maxDistanceKm") as? Number)?.toInt()
                // locationShared is inferred from whether a distance was stored, since load reads
                // no separate flag for it.
                _state.update {
                    it.copy(
                        loading = false,
                        preferences = loaded,
                        seekingGenders = seekingGenders,
                        ageMin = ageMin,
                        ageMax = ageMax,
                        maxDistanceKm = maxDistance,
                        locationShared = seeking?.get("maxDistanceKm") != null,
                    )
                }
            } catch (e: Exception) {
                Log.e("EditPrefs", "load failed", e)
                _state.update { it.copy(loading = false, error = "Couldn't load your preferences. Try again.") }
            }
        }
    }

    fun toggle(key: String, id: String) {
        _state.update { s ->
            val current = s.preferences[key].orEmpty()
            // For proximity holding {near}, tapping near leaves an empty set and tapping far gives
            // {far}. For a multi-choice key holding {a}, tapping b gives {a, b}.
            val updated = when {
                id in current -> current - id              // deselect
                key in singleChoice -> setOf(id)           // replace
                else -> current + id                       // add
            }
            // An emptied set drops the key entirely, so save never writes an empty list for it.
            val map = s.preferences.toMutableMap().apply {
                if (updated.isEmpty()) remove(key) else put(key, updated)
            }
            s.copy(preferences = map, saved = false, error = null)
        }
    }

    fun clear(key: String) {
        _state.update { it.copy(preferences = it.preferences - key, saved = false, error = null) }
    }

    fun toggleSeeking(id: String) {
        _state.update { s ->
            val updated = if (id in s.seekingGenders) s.seekingGenders - id else s.seekingGenders + id
            s.copy(seekingGenders = updated, saved = false, error = null)
        }
    }

    fun onAgeRange(min: Int, max: Int) {
        _state.update { it.copy(ageMin = min, ageMax = max, saved = false, error = null) }
    }

    fun onMaxDistance(km: Int?) {
        _state.update { it.copy(maxDistanceKm = km, saved = false, error = null) }
    }

    fun onLocationShared(shared: Boolean) {
        // The switch changes at once, before LocationRepository answers. Switching off also nulls
        // maxDistanceKm, so the next save writes null for it.
        _state.update {
            it.copy(
                locationShared = shared,
                maxDistanceKm = if (shared) it.maxDistanceKm else null,
                saved = false,
                error = null,
            )
        }
        // Same as the profile wizard: on sends the last known fix or turns back off; off clears it.
        viewModelScope.launch {
            if (!shared) LocationRepository.clear()
            else if (!LocationRepository.refresh(getApplication<Application>()))
                // When refresh reports failure, the switch is turned back off and the distance
                // cleared, as if the user had switched it off.
                _state.update { it.copy(locationShared = false, maxDistanceKm = null) }
        }
    }

    fun save(onDone: () -> Unit) {
        // With no signed-in user, save returns without changing state or calling onDone.
        val uid = auth.currentUser?.uid ?: return
        // The write uses the values as they stood when save was called, so edits made while it
        // runs are not included.
        val s = _state.value
        // This check runs before saving is set, so a rejected save never appears to be in
        // progress.
        if (s.seekingGenders.isEmpty()) {
            _state.update { it.copy(error = "Choose at least one gender you'd like to meet.") }
            return
        }
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                // update writes preferences and seeking whole (a cleared preference stays
                // cleared) and leaves the profile's other top-level fields untouched.
                db.document("profiles/$uid").update(
                    mapOf(
                        "preferences" to s.preferences.mapValues { it.value.toList() },
                        "seeking" to mapOf(
                            "genders" to s.seekingGenders.toList(),
                            "ageMin" to s.ageMin,
                            "ageMax" to s.ageMax,
                            "maxDistanceKm" to s.maxDistanceKm,
                        ),
                    ),
                ).await()
                // onDone runs only after a successful write. On failure saving is reset so the
                // user can try again.
                _state.update { it.copy(saving = false, saved = true) }
                onDone()
            } catch (e: Exception) {
                Log.e("EditPrefs", "save failed", e)
                _state.update { it.copy(saving = false, error = "Couldn't save that. Check your connection.") }
            }
        }
    }
}
