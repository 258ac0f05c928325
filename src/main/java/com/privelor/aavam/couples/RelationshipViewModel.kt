/*
 * Holds the state of the couple-linking screen in one state flow and changes it through repository
 * calls. Each network action sets a loading or busy flag and clears the error, runs the call in
 * viewModelScope, then writes back the new stage or a fixed error message. resolve is meant to run
 * first: only for a coupled profile does it fetch the stage and start watchForLink, which keeps
 * following the active couple id. unlink starts that watcher again.
 */
package com.privelor.aavam.couples

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Resolves and drives the couple-linking flow. */
class RelationshipViewModel(
    private val repo: RelationshipRepository = RelationshipRepository(),
) : ViewModel() {

    /**
     * The only writable copy of the state; the UI reads it through the read-only state below.
     */
    private val _state = MutableStateFlow(RelationshipUiState())
    val state: StateFlow<RelationshipUiState> = _state.asStateFlow()

    /** Load current state: not coupled → Unset; else where they stand in the couple. */
    fun resolve() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val profile = repo.currentStatus()
                // A missing profile is treated the same as an uncoupled one: stage becomes Unset
                // and no watcher is started.
                if (profile == null || !profile.isCoupled()) {
                    _state.update { it.copy(loading = false, stage = CoupleStage.Unset) }
                } else {
                    val stage = repo.myCouple()
                    _state.update { it.copy(loading = false, stage = stage) }
                    watchForLink()
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false,
                    error = "Couldn't load that. Check your connection.") }
            }
        }
    }

    /**
     * Keeps a reference to the running watcher so a second call can tell that one is already
     * collecting.
     */
    private var watching: Job? = null

    /** Watch the active couple id; once it appears, re-resolve to reach Linked; once it goes (either partner unlinked), back to AwaitingPartner. */
    private fun watchForLink() {
        // resolve and unlink both call this, so the guard keeps the collection to a single one at
        // a time.
        if (watching?.isActive == true) return
        watching = viewModelScope.launch {
            // collectLatest cancels a myCouple call that is still running when a newer id arrives,
            // so only the newest id's result is applied.
            repo.activeCoupleId().collectLatest { id ->
                if (id == null && _state.value.stage is CoupleStage.Linked) _state.update { it.copy(stage = CoupleStage.AwaitingPartner) }
                // Once the stage is Linked, further non-null ids are ignored. Any other stage
                // returned by myCouple is discarded, so the current stage stays as it is.
                if (id != null && _state.value.stage !is CoupleStage.Linked) {
                    try {
                        val stage = repo.myCouple()
                        if (stage is CoupleStage.Linked) {
                            _state.update { s -> s.copy(stage = stage) }
                        }
                    } catch (e: Exception) {
                        // Failures are ignored; keep waiting for the next id.
                    }
                }
            }
        }
    }

    /**
     * onDone runs only after a successful save, so a failure keeps the caller where it is.
     */
    fun chooseStatus(status: RelationshipStatus, onDone: () -> Unit) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.setStatus(status)
                _state.update { s -> s.copy(busy = false) }
                onDone()
            } catch (e: Exception) {
                _state.update { s -> s.copy(busy = false,
                    error = "Couldn't save that. Try again.") }
            }
        }
    }

    fun createCode() {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val code = repo.createCode()
                _state.update { it.copy(busy = false, myCode = code) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false,
                    error = "Couldn't create a code. Try again.") }
            }
        }
    }

    /** Keep only valid code characters (no I/L/O/0/1), uppercase, max 8. */
    fun onCodeEntered(v: String) {
        // For example, "ab1-cd o2efgh" becomes "AB1-CD O2EFGH", and filtering gives "ABCD2EFGH".
        // take(8) then leaves "ABCD2EFG". Clearing the error lets typing dismiss an earlier
        // failure.
        val cleaned = v.uppercase().filter { it in "ABCDEFGHJKMNPQRSTUVWXYZ23456789" }
            .take(8)
        _state.update { it.copy(enteredCode = cleaned, error = null) }
    }

    fun redeemCode() {
        val code = _state.value.enteredCode
        // Only a full 8-character code is sent, and taps are ignored while another action is busy.
        if (code.length < 8 || _state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.redeemCode(code)
                val stage = repo.myCouple()
                _state.update { it.copy(busy = false, stage = stage) }
            } catch (e: Exception) {
                // Unlike the other actions, this one shows the exception's own message when it has
                // one.
                _state.update { s -> s.copy(busy = false,
                    error = e.message ?: "That didn't work. Try again.") }
            }
        }
    }

    /** Unlink, then go back to waiting for a partner. */
    fun unlink(onDone: () -> Unit) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.unlink()
                // Both codes are cleared so the old code is not shown again after unlinking.
                _state.update { s -> s.copy(busy = false, stage = CoupleStage.AwaitingPartner,
                    myCode = null, enteredCode = "") }
                // Starts watching again so a new link is noticed. The call does nothing if the
                // earlier watcher is still active.
                watchForLink()
                onDone()
            } catch (e: Exception) {
                _state.update { s -> s.copy(busy = false,
                    error = "Couldn't do that. Try again.") }
            }
        }
    }
}
