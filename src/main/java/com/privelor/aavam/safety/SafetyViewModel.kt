/*
 * Runs report and account deletion through the repository and exposes their progress as one shared
 * state flow. Each action sets busy and clears any old error before launching. It then ends with
 * either done set or a user-facing error message. A call made while busy is ignored, and reset
 * returns the state to its defaults.
 */
package com.privelor.aavam.safety

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SafetyViewModel(private val repo: SafetyRepository = SafetyRepository()) : ViewModel() {

    private val _state = MutableStateFlow(SafetyUiState())
    val state: StateFlow<SafetyUiState> = _state.asStateFlow()

    fun report(aboutUid: String, reason: ReportReason, detail: String, matchId: String?) {
        // Ignores a repeat call while one is still running, so a double tap can't file two
        // reports.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.report(aboutUid, reason, detail, matchId)
                _state.update { it.copy(busy = false, done = true) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = "Couldn't send that report. Check your connection and try again.") }
            }
        }
    }

    fun requestDeletion() {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.requestDeletion()
                _state.update { it.copy(busy = false, done = true) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = "Couldn't complete that. Your account has not been changed.") }
            }
        }
    }

    /**
     * Clears done and error, so a screen that reacts to done won't fire again from the old result.
     */
    fun reset() {
        _state.value = SafetyUiState()
    }
}
