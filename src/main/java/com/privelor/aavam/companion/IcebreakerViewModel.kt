package com.privelor.aavam.companion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the icebreaker gate.
 */
class IcebreakerViewModel(
    private val matchId: String,
    private val repo: IcebreakerRepository = IcebreakerRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(IcebreakerUiState())
    val state: StateFlow<IcebreakerUiState> = _state.asStateFlow()

    // Guards against the gap between submit() completing and the gate doc
    // updating on the next snapshot — without it, a stale snapshot could
    // mark the gate as unanswered again right after you submit.
    private var submittedLocally = false

    init {
        viewModelScope.launch {
            repo.observe(matchId).collect { gate ->
                _state.update { it.copy(gate = gate.copy(answered = gate.answered || submittedLocally)) }
            }
        }
    }

    /**
     * Drafts are capped at 2000 characters; typing clears any earlier send error.
     */
    fun onDraft(v: String) = _state.update { it.copy(draft = v.take(2000), error = null) }

    fun onContinue() = _state.update { it.copy(continued = true) }

    fun submit() {
        val answer = _state.value.draft.trim()
        // Answers under 10 characters after trimming are ignored, and a send in flight blocks
        // another, so repeated taps submit once.
        if (answer.length < 10 || _state.value.sending) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            try {
                repo.submit(matchId, answer)
                // Set before the state update so later snapshots keep reporting the gate answered.
                submittedLocally = true
                _state.update { it.copy(sending = false, draft = "", gate = it.gate.copy(answered = true)) }
            } catch (e: Exception) {
                // The draft is kept so the user can retry.
                _state.update {
                    it.copy(sending = false, error = "Couldn't send that. Check your connection and try again.")
                }
            }
        }
    }
}
