/*
 * Drives the companion hotline screen through one HotlineUiState flow holding draft, sending flag,
 * error and messages. Creation starts a Firestore listener on the user's companion collection, and
 * each snapshot replaces the message list and ends loading. Sending calls the companionMessage
 * function; sent text shows up only via the listener, never from send itself.
 */
package com.privelor.aavam.companion

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class HotlineViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    private val _state = MutableStateFlow(HotlineUiState())
    val state: StateFlow<HotlineUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            messages().collect { msgs ->
                _state.update { it.copy(loading = false, messages = msgs) }
            }
        }
    }

    /**
     * Caps the draft at 4000 characters and clears any shown error.
     */
    fun onDraft(v: String) = _state.update { it.copy(draft = v.take(4000), error = null) }

    fun send() {
        val text = _state.value.draft.trim()
        // Blank drafts and taps during an in-flight call are ignored.
        if (text.isEmpty() || _state.value.sending) return
        // Clearing first empties the field at once; on failure the text is restored as the draft.
        _state.update { it.copy(draft = "", sending = true, error = null) }
        viewModelScope.launch {
            try {
                functions.getHttpsCallable("companionMessage")
                    .call(mapOf("text" to text)).await()
                _state.update { it.copy(sending = false) }
            } catch (e: Exception) {
                Log.e("Hotline", "companionMessage failed", e)
                _state.update {
                    it.copy(draft = text, sending = false,
                        error = "That didn't send. Try again in a moment.")
                }
            }
        }
    }

    /** Live companion thread, without the "summary" document. */
    private fun messages(): Flow<List<HotlineMessage>> = callbackFlow {
        // The uid is read once, when init starts collecting; signed out, the flow emits one empty
        // list and stays open with no listener.
        val uid = auth.currentUser?.uid
        if (uid == null) {
            trySend(emptyList())
            awaitClose {}
            return@callbackFlow
        }
        // limitToLast(100) with ascending order keeps the newest 100 documents, listed oldest
        // first.
        val reg = db.collection("users/$uid/companion")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .limitToLast(100)
            .addSnapshotListener { snap, e ->
                if (e != null) {
                    Log.w("Hotline", "listener failed", e)
                    // Errors update state directly; the flow stays open.
                    _state.update { it.copy(loading = false, error = "Couldn't load your conversation.") }
                    return@addSnapshotListener
                }
                // A null snapshot counts as empty; documents lacking sender or text are skipped.
                val list = (snap?.documents ?: emptyList())
                    .filter { it.id != "summary" }
                    .mapNotNull { d ->
                        val sender = d.getString("sender") ?: return@mapNotNull null
                        val text = d.getString("text") ?: return@mapNotNull null
                        HotlineMessage(
                            id = d.id,
                            fromUser = sender == "user",
                            text = text,
                            action = d.getString("action"),
                            createdAt = d.getTimestamp("createdAt")?.toDate(),
                        )
                    }
                trySend(list)
            }
        // Cancelling collection, such as when viewModelScope is cleared, removes the listener.
        awaitClose { reg.remove() }
    }
}
