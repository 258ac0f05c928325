/*
 * Exposes the match screen's state as one flow, fed by the repository's active-match stream and by
 * user actions. The init collector sets loading and match, filling each non-null match with the
 * other user's name and photo. The disconnect and cooldown-ending actions each set busy around a
 * repository call and set an error message when it throws.
 */
package com.privelor.aavam.companion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The match screen – backed by the active match. */
class CompanionViewModel(private val repo: CompanionRepository = CompanionRepository()) : ViewModel() {

    private val _state = MutableStateFlow(CompanionUiState())
    val state: StateFlow<CompanionUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repo.activeMatch().collect { sum ->
                if (sum == null) {
                    _state.update { it.copy(loading = false, match = null) }
                } else {
                    // If profileBits throws, the match still shows, with an empty name and a null
                    // photo, and the collector keeps running.
                    val (name, photo) = runCatching { repo.profileBits(sum.otherUid) }.getOrDefault("" to null)
                    _state.update {
                        it.copy(loading = false, match = sum.copy(otherName = name, otherPhoto = photo))
                    }
                }
            }
        }
    }

    fun askDisconnect() = _state.update { it.copy(showDisconnectDialog = true) }
    fun dismissDisconnect() = _state.update { it.copy(showDisconnectDialog = false) }

    /** Disconnects from the active match; the screen reacts to the state. */
    fun disconnect() {
        // With no loaded match the call does nothing, so busy is never set.
        val id = _state.value.match?.matchId ?: return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.disconnect(id)
                // The match itself is not cleared here; it changes only when activeMatch emits
                // again.
                _state.update { it.copy(showDisconnectDialog = false, busy = false) }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, error = "Couldn't do that. Try again.") }
            }
        }
    }

    /** "Ready for matches again" – ends the cooldown.
     *  Calls [onDone] once the cooldown has ended.
     */
    fun readyForMatchesAgain(onDone: () -> Unit) {
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                repo.endCooldown()
                _state.update { it.copy(busy = false) }
                // onDone runs only after endCooldown succeeds; on failure it is never called.
                onDone()
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, error = "Couldn't do that. Try again.") }
            }
        }
    }
}
