/*
 * Keeps one couple's milestone list and its add-form in a single StateFlow that the UI observes.
 * From construction, the repository stream replaces the list on each emission. The form expects
 * startAdding first, which clears the draft, then label and date edits, then save. Both save and
 * delete write through the repository on viewModelScope.
 */
package com.privelor.aavam.couples

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MilestonesViewModel(
    coupleId: String,
    private val repo: MilestonesRepository = MilestonesRepository(coupleId),
) : ViewModel() {

    private val _state = MutableStateFlow(MilestonesUiState())
    val state: StateFlow<MilestonesUiState> = _state.asStateFlow()

    /**
     * Null when nobody is signed in, and then save returns without doing anything.
     */
    private fun myUid(): String? = FirebaseAuth.getInstance().currentUser?.uid

    init {
        // Each emission replaces the whole list; loading stays true until the first one or an
        // error.
        viewModelScope.launch {
            repo.stream().catch {
                _state.update { it.copy(loading = false, error = "Couldn't load your milestones.") }
            }.collect { list ->
                _state.update { it.copy(loading = false, milestones = list) }
            }
        }
    }

    fun startAdding() = _state.update { it.copy(adding = true, draftLabel = "", draftDate = null, error = null) }
    fun cancelAdding() = _state.update { it.copy(adding = false) }

    /**
     * Longer input is cut to its first 80 characters, so a 100-character paste keeps only 80.
     */
    fun onLabelChange(label: String) = _state.update { it.copy(draftLabel = label.take(80)) }
    fun onDatePicked(date: String) = _state.update { it.copy(draftDate = date) }

    /** Save the in-progress milestone. No-op if the form isn't valid yet. */
    fun save() {
        val s = _state.value
        val uid = myUid() ?: return
        val label = s.draftLabel.trim()
        val date = s.draftDate
        // The busy check blocks a second add while one is in flight. A label of only spaces trims
        // to empty and is rejected.
        if (label.isEmpty() || date == null || s.busy) return

        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.add(label, date, uid)
                // The form closes only on success. On failure adding stays true, so the draft is
                // kept for a retry.
                _state.update { it.copy(busy = false, adding = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(busy = false, error = "Couldn't save that. Try again.")
                }
            }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            try {
                // Success changes no state here. The item leaves the list when the stream emits
                // again.
                repo.delete(id)
            } catch (e: Exception) {
                _state.update { it.copy(error = "Couldn't remove that. Try again.") }
            }
        }
    }
}
