/*
 * Runs a couple's shared chat room: a Firestore snapshot listener streams the newest messages of
 * the couple's shared collection into one state flow, and send() posts the trimmed draft to a
 * callable cloud function. The listener starts once from init and is collected for as long as
 * viewModelScope lives. Sent messages are never added locally; they appear only when the listener
 * delivers them back. Listener failures and send failures both write the same error field, so
 * either can replace the other's message.
 */
package com.privelor.aavam.couples

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class SharedCompanionViewModel(private val coupleId: String) : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Callable functions are addressed in the asia-south1 region.
     */
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    private val _state = MutableStateFlow(SharedCompanionUiState())
    val state: StateFlow<SharedCompanionUiState> = _state.asStateFlow()

    val myUid: String? get() = auth.currentUser?.uid

    init {
        // Keep the timeline in sync with the Firestore listener.
        viewModelScope.launch {
            messages().collect { list ->
                _state.update { it.copy(loading = false, messages = list) }
            }
        }
    }

    fun onDraft(v: String) {
        // Drafts are capped at 4000 characters, and any edit clears an earlier error.
        _state.update { it.copy(draft = v.take(4000), error = null) }
    }

    fun send() {
        val text = _state.value.draft.trim()
        // The sending flag blocks a second send while a call is in flight; a blank draft is left
        // untouched.
        if (text.isEmpty() || _state.value.sending) return

        _state.update { it.copy(draft = "", sending = true, error = null) }
        viewModelScope.launch {
            try {
                val result = functions.getHttpsCallable("sharedCompanionMessage")
                    .call(mapOf("text" to text))
                    .await()
                @Suppress("UNCHECKED_CAST")
                val data = result.data as? Map<String, Any>
                // A missing, non-map result or a non-boolean diverted field all count as false.
                val diverted = data?.get("diverted") as? Boolean ?: false
                // The listener echoes our own send back into `messages`, so
                // no optimistic bubble is added here.
                _state.update { it.copy(sending = false, divertedToPrivate = diverted) }
            } catch (e: Exception) {
                Log.e("SharedCompanion", "sharedCompanionMessage failed", e)
                // Restore the draft so the user can edit/retry without
                // retyping.
                val calm = e.message?.takeIf { it.isNotBlank() }
                    ?: "That didn't send. Try again in a moment."
                // Restoring the draft replaces anything typed while the call was running.
                _state.update { it.copy(sending = false, draft = text, error = calm) }
            }
        }
    }

    fun consumeDivert() {
        _state.update { it.copy(divertedToPrivate = false) }
    }

    // ── couples/{coupleId}/shared listener ───────────────────────────────

    private fun messages(): Flow<List<SharedMessage>> = callbackFlow {
        // Ascending order plus limitToLast(100) yields the newest 100 documents, oldest first.
        val reg = db.collection("couples/$coupleId/shared")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .limitToLast(100)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.w("SharedCompanion", "listener failed", err)
                    // On a listener error nothing is emitted, so the last list stays; loading ends
                    // and the error shows.
                    _state.update { it.copy(loading = false, error = "Couldn't load your shared room.") }
                    return@addSnapshotListener
                }
                val list = snap?.documents.orEmpty()
                    .filter { it.id != "summary" }
                    .mapNotNull { d ->
                        val sender = d.getString("sender") ?: return@mapNotNull null
                        val text = d.getString("text") ?: return@mapNotNull null
                        SharedMessage(
                            id = d.id,
                            fromAgent = sender == "agent",
                            authorUid = d.getString("authorUid"),
                            text = text,
                            action = d.getString("action"),
                            createdAt = d.getTimestamp("createdAt")?.toDate(),
                        )
                    }
                trySend(list)
            }
        // awaitClose keeps the flow open until collection is cancelled, then removes the Firestore
        // listener.
        awaitClose { reg.remove() }
    }
}
