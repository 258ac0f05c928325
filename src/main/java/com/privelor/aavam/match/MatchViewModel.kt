package com.privelor.aavam.match

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the match feed, the currently open profile and the in-flight flags for both, loading the
 * feed as soon as it is created.
 */
class MatchViewModel(private val repo: MatchRepository = MatchRepository()) : ViewModel() {
    private val _state = MutableStateFlow(MatchUiState())
    val state: StateFlow<MatchUiState> = _state.asStateFlow()

    /**
     * The feed starts loading on creation, so the first collected state normally already has
     * loading set.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // All three actions share one error field. Clearing it here stops a message from an
            // earlier failure from showing during a new attempt.
            _state.update { it.copy(loading = true, error = null) }
            try {
                _state.update { it.copy(loading = false, feed = repo.feed()) }
            } catch (e: Exception) {
                // On failure the previous feed stays in place; only loading and error change.
                _state.update { it.copy(loading = false, error = "Couldn't load your matches. Pull to try again.") }
            }
        }
    }

    fun openProfile(uid: String) {
        viewModelScope.launch {
            _state.update { it.copy(opening = true, error = null) }
            try {
                _state.update { it.copy(opening = false, open = repo.profile(uid)) }
            } catch (e: Exception) {
                _state.update { it.copy(opening = false, error = "Couldn't open that profile.") }
            }
        }
    }

    /**
     * Only the open profile is cleared; opening, sendingInterest and error keep their current
     * values.
     */
    fun closeProfile() = _state.update { it.copy(open = null) }

    /**
     * Sends an interest marker for the open profile and, once the backend call returns, marks that
     * profile as having the interest sent if it is still open. Does nothing if no profile is open
     * or it was already sent.
     */
    fun sendInterest() {
        // This reads a snapshot at call time; the success update below checks the profile open
        // when the call returns against it.
        val current = _state.value.open ?: return
        if (current.interestSent) return
        viewModelScope.launch {
            _state.update { it.copy(sendingInterest = true, error = null) }
            try {
                repo.sendInterest(current.uid)
                // Only the profile the interest went to is marked: if it was closed, or another was
                // opened meanwhile, open is left as it is.
                _state.update {
                    it.copy(
                        sendingInterest = false,
                        open = if (it.open?.uid == current.uid) it.open.copy(interestSent = true) else it.open,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(sendingInterest = false, error = "Couldn't send that. Try again.") }
            }
        }
    }
}
