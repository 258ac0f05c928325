/*
 * Loads the signed-in user's profile document once on creation and exposes bio and hobby edits
 * through one state flow. Each edit replaces the state with update and clears any error, and save
 * writes a snapshot of that state back to the same document.
 */
package com.privelor.aavam.profile

import androidx.lifecycle.ViewModel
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
 * Edits bio + hobbies.
 */
class EditProfileViewModel : ViewModel() {

    companion object {
        const val BIO_MAX = 500
        /**
         * The hobby cap follows the shared vocabulary maximum of 12.
         */
        const val HOBBIES_MAX = HobbyVocabulary.MAX_SELECTION
    }

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    private val _state = MutableStateFlow(EditProfileUiState())
    val state: StateFlow<EditProfileUiState> = _state.asStateFlow()

    /**
     * Loading starts at construction, so no caller has to trigger it; without a signed-in user
     * nothing is fetched.
     */
    init { load() }

    private fun load() {
        val uid = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            try {
                val doc = db.document("profiles/$uid").get().await()
                @Suppress("UNCHECKED_CAST")
                _state.update {
                    // A missing or non-list hobbies field gives an empty set, and duplicate list
                    // entries collapse.
                    it.copy(
                        loading = false,
                        bio = doc.getString("bio").orEmpty(),
                        hobbies = (doc.get("hobbies") as? List<String>)?.toSet()
                            ?: emptySet(),
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(error = "Couldn't load your profile. Close and try again.")
                }
            }
        }
    }

    // Editing clears any previous error.
    fun onBio(v: String) = _state.update { it.copy(bio = v.take(BIO_MAX), error = null) }

    fun toggleHobby(id: String) = _state.update {
        // Removing a hobby is always allowed, but adding past the cap is silently ignored: with 12
        // selected, a 13th id leaves the set unchanged.
        val next = when {
            id in it.hobbies -> it.hobbies - id
            it.hobbies.size >= HOBBIES_MAX -> it.hobbies
            else -> it.hobbies + id
        }
        it.copy(hobbies = next, error = null)
    }

    fun save(onDone: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        // The state is read before launching, so edits made while the write runs are not part of
        // it.
        val s = _state.value
        // Repeated taps while a save is in flight return here.
        if (!s.canSave || s.saving) return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            try {
                db.document("profiles/$uid").update(
                    mapOf("bio" to s.bio.trim(), "hobbies" to s.hobbies.toList())
                ).await()
                _state.update { it.copy(saving = false) }
                onDone()
            } catch (e: Exception) {
                _state.update {
                    it.copy(saving = false, error = "Couldn't save that. Try again.")
                }
            }
        }
    }
}
