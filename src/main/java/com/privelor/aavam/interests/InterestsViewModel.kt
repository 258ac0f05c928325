package com.privelor.aavam.interests

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives both halves of the interest list:
 *
 *  - **Sent** — interests YOU expressed; shows who's still pending and lets you withdraw.
 *  - **Received** — interests expressed at YOU; shows who's pending and lets you accept.
 *
 * Both UID lists are observed live and hydrated into cards. The suspend repository calls run
 * on `viewModelScope`, and results are published through [state].
 */
class InterestsViewModel(
    private val repo: InterestsRepository = InterestsRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(InterestsUiState())
    val state: StateFlow<InterestsUiState> = _state.asStateFlow()

    private var sentListener: ListenerRegistration? = null
    private var receivedListener: ListenerRegistration? = null

    init {
        // On every sent-/received-list change: store the UIDs, then hydrate cards from profiles.
        sentListener = repo.observeSent { uids ->
            _state.update { it.copy(sentUids = uids) }
            // Every list change rehydrates the whole UID list, not just the added or removed
            // entries.
            hydrateInto(uids, sent = true)
        }
        receivedListener = repo.observeReceived { uids ->
            _state.update { it.copy(receivedUids = uids) }
            hydrateInto(uids, sent = false)
        }
    }

    override fun onCleared() {
        // Stop the list callbacks so they no longer update state or launch hydration once the
        // ViewModel is cleared.
        sentListener?.remove()
        receivedListener?.remove()
        super.onCleared()
    }

    private fun hydrateInto(uids: List<String>, sent: Boolean) {
        viewModelScope.launch {
            try {
                val entries = repo.hydrate(uids)
                _state.update {
                    // A newer list arrived while this one was hydrating: only its own cards publish.
                    if (uids != (if (sent) it.sentUids else it.receivedUids)) it
                    else if (sent) it.copy(sent = entries, sentLoading = false)
                    else it.copy(received = entries, receivedLoading = false)
                }
            } catch (e: Exception) {
                // On failure the previously shown cards stay as they are; only the spinner stops
                // and the error is set. Sent and received share one error slot, so the latest
                // failure wins.
                _state.update {
                    if (sent) it.copy(sentLoading = false, error = "Couldn't load your sent interests.")
                    else it.copy(receivedLoading = false, error = "Couldn't load your received interests.")
                }
            }
        }
    }

    /** Take back a pending outgoing interest. */
    fun withdraw(otherUid: String) {
        // Only one accept or withdraw runs at a time: while busyWith is set, further taps on any
        // card are dropped, not queued.
        if (_state.value.busyWith != null) return
        viewModelScope.launch {
            // Clear any earlier error so it is not shown against this new action.
            _state.update { it.copy(busyWith = otherUid, error = null) }
            try {
                repo.withdraw(otherUid)
                // The sent list is not edited here; it changes only through the observeSent
                // callback.
                _state.update { it.copy(busyWith = null) }
            } catch (e: Exception) {
                _state.update { it.copy(busyWith = null, error = reasonFor(e, "withdraw that")) }
            }
        }
    }

    /** Say yes to a received interest. */
    fun accept(otherUid: String) {
        if (_state.value.busyWith != null) return
        viewModelScope.launch {
            _state.update { it.copy(busyWith = otherUid, error = null) }
            try {
                repo.accept(otherUid)
                // Hand the accepted UID to the screen as a one-shot signal.
                _state.update { it.copy(busyWith = null, acceptedUid = otherUid) }
            } catch (e: Exception) {
                _state.update { it.copy(busyWith = null, error = reasonFor(e, "accept that")) }
            }
        }
    }

    /**
     * Plain-English copy for a failed accept/withdraw. A permission denial and an offline
     * failure each get their own explicit message; anything else falls back to "Try again".
     */
    private fun reasonFor(e: Exception, action: String): String =
        when ((e as? FirebaseFirestoreException)?.code) {
            FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                "Couldn't $action — the server refused it. Please tell Sam you saw \"permission denied\"."
            FirebaseFirestoreException.Code.UNAVAILABLE ->
                "Couldn't $action — you look offline. It'll go through when you're back."
            else ->
                "Couldn't $action. Try again."
        }

    /** Clear the one-shot accepted flag once the UI has consumed it. */
    fun clearAccepted() { _state.update { it.copy(acceptedUid = null) } }

    /** Clear a shown error once the UI has surfaced it. */
    fun clearError() { _state.update { it.copy(error = null) } }
}
